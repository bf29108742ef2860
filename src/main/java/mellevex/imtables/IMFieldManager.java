package mellevex.imtables;

/** The field manager of study results. */
public class IMFieldManager extends IMBaseFieldManager {
}
