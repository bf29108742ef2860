package mellevex.imtables;

/** An SQL condition, starting with " AND ", added to a result's WHERE clause. */
public class QueryPart {

  private final String m_sql;

  public QueryPart(String sqlFragment) {
    m_sql = sqlFragment;
  }

  public String toString() {
    // Appended as it is, so the fragment must start with " AND ".
    return m_sql;
  }
}
