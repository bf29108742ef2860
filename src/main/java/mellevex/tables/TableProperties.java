package mellevex.tables;

/** How a table is shown (its columns' actions are built with it). */
public class TableProperties {
}
