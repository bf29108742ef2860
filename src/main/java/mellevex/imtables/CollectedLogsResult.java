package mellevex.imtables;

import mellevex.tables.Result;

/** The rows of collected log files. */
public abstract class CollectedLogsResult extends Result {
}
