package mellevex.imtables;

import mellevex.tables.Result;

/** Log rows from the database, wrapping the result that reads them. */
public abstract class DBLogsResult extends Result {

  /**
   * The result that actually reads the log rows, which this one wraps.
   */
  public abstract Result getActualChildResult();
}
