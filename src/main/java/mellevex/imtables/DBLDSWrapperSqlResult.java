package mellevex.imtables;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;

import mellevex.tables.Result;
import mellevex.util.Helper;

/** Rows of a layout's data source, with their row ids. */
public abstract class DBLDSWrapperSqlResult extends Result {

  public abstract String getRowID();

  public abstract String getLayoutType();

  /**
   * Where an incremental page stopped: the sorting values of its last row. As text, each value is
   * <tt>v</tt> and its URL-encoding (nothing for null) and the values are joined with <tt>,</tt>.
   */
  public static class IncrementalContext {

    private final String[] m_values;

    public IncrementalContext(String[] sortingValues) {
      m_values = sortingValues;
    }

    public IncrementalContext(String serialized) throws SQLException {
      if (serialized == null || serialized.length() == 0)
        throw new SQLException("empty incremental context");
      // The -1 limit keeps trailing empty elements, so a null last value survives the round trip.
      String[] v = serialized.split(",", -1);
      try {
        for (int i = 0; i < v.length; i++)
          v[i] = v[i].length() == 0 ? null : URLDecoder.decode(v[i].substring(1), "UTF-8");
      } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        throw new SQLException("malformed incremental context: " + serialized);
      }
      m_values = v;
    }

    public String[] getSortingValues() throws SQLException {
      return m_values;
    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < m_values.length; i++)
        sb.append(i > 0 ? "," : "").append(m_values[i] == null ? "" : "v" + Helper.URLEncode(m_values[i]));
      return sb.toString();
    }
  }
}
