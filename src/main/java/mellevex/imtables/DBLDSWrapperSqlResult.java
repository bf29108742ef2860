package mellevex.imtables;

import java.sql.SQLException;

import mellevex.tables.Result;

/** Rows of a layout's data source, with their row ids. */
public abstract class DBLDSWrapperSqlResult extends Result {

  public abstract String getRowID();

  public abstract String getLayoutType();

  /** Where an incremental page stopped: the sorting values of its last row. */
  public static class IncrementalContext {

    public IncrementalContext(String serialized) throws SQLException {
      throw new UnsupportedOperationException("part 06");
    }

    public String[] getSortingValues() throws SQLException {
      throw new UnsupportedOperationException("part 06");
    }
  }
}
