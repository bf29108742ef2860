package mellevex.tables;

/** Knows the fields (columns) that a table page shows. */
public interface FieldManager {
}
