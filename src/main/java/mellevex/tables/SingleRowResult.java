package mellevex.tables;

/** A result of one row. */
public abstract class SingleRowResult extends Result {
}
