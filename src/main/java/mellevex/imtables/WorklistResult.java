package mellevex.imtables;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.SQLResult;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;

/**
 * The studies of a worklist. The WHERE clause ANDs the filters of the table parameters, the filter
 * clause of the list they name (with its compound members), the global restriction (the filter of
 * the <tt>@system</tt> list <tt>.access</tt>), the added query parts and, for an incremental page,
 * the rows after the context's row. The rows are ordered by the sorts, then by the study UID, so a
 * row's sorting values name it.
 */
public class WorklistResult extends SQLResult {

  /** The fields selected whatever the page shows: what the prefetch feed reads. */
  public static final String[] REQUIRED_FIELDS = { "SYUI", "PANM", "MODY", "N___" };
  /**
   * Last sort column, so every row's sorting values are unique.
   */
  static final String UIDCOLUMN = "STYIUID";
  /** The column of the super study that groups several studies into one row. */
  static final String SUPERUIDCOLUMN = "SSTYIUID";

  protected IMSession m_session;
  protected List<String> m_parts = new ArrayList<String>();
  protected boolean m_globalRestriction = true;
  private List<String> m_queryParams = new ArrayList<String>();

  /** <tt>ignoreHardCodedFilters</tt> and the last flag select nothing here: there are no fixed filters. */
  public WorklistResult(IMSession session, TableDescriptor td, boolean ignoreHardCodedFilters, boolean flag) {
    super(td);
    m_session = session;
    m_requiredFields = REQUIRED_FIELDS;
  }

  public WorklistResult(IMSession session, TableDescriptor td) {
    this(session, td, false, true);
  }

  public WorklistResult(IMSession session, WorklistTableParams params) throws IMException {
    this(session, descriptor(params), false, true);
  }

  private static TableDescriptor descriptor(WorklistTableParams params) {
    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    td.setTableParams(params);
    return td;
  }

  public void addToWhereClause(QueryPart part) {
    m_parts.add(part.toString());
  }

  public void setRequiredFields(String[] fields) {
    m_requiredFields = fields;
  }

  public void ignoreGlobalRestriction() {
    m_globalRestriction = false;
  }

  public void ignoreRequiredFields() {
    m_requiredFields = new String[0];
  }

  /** The sort columns: {column, "d" or "a"}, ending with the study UID. */
  protected List<String[]> sortColumns() {
    List<String[]> cols = new ArrayList<String[]>();
    for (String sort : m_tableParams.getSort()) {
      // A sort is a two-character prefix and a COLID; "d_" is descending, anything else ascending:
      // "d_DATE" sorts DATE descending.
      String f = sort.substring(2);
      String db = m_sqlFilter.getDbName(f);
      // Fields without a column or outside this table do not sort.
      if (db == null || db.length() == 0 || !m_fieldManager.isInTable(f, m_sqlTable))
        continue;
      // A two-column field sorts by each column in turn, in the same direction.
      for (String c : db.split(","))
        cols.add(new String[] { c, sort.startsWith("d_") ? "d" : "a" });
    }
    // The UID makes the order total, which afterClause and the incremental context rely on.
    cols.add(new String[] { UIDCOLUMN, "a" });
    return cols;
  }

  protected String createSelectFields() {
    StringBuilder sf = new StringBuilder(super.createSelectFields());
    for (String[] c : sortColumns())
      sf.append(sf.length() > 0 ? "," : "").append(c[0]);
    return sf.append(",").append(SUPERUIDCOLUMN).toString();
  }

  protected String createOrderClause() {
    return orderClause(false);
  }

  private String orderClause(boolean reverse) {
    StringBuilder oc = new StringBuilder();
    for (String[] c : sortColumns())
      oc.append(oc.length() > 0 ? "," : " ORDER BY ").append(c[0]).append("d".equals(c[1]) != reverse ? " DESC" : "");
    return oc.toString();
  }

  protected String createWhereClause() {
    // Rebuilt on every call so the parameters match this clause's placeholders.
    m_queryParams.clear();
    String after = null;
    if (m_tableParams.getIncremental() != null) {
      try {
        after = afterClause(new DBLDSWrapperSqlResult.IncrementalContext(m_tableParams.getIncremental())
            .getSortingValues(), false, m_queryParams);
      } catch (SQLException e) {
        // A context that does not fit this order is rejected as a bad argument.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
    return where(after);
  }

  private String where(String extra) {
    StringBuilder wc = new StringBuilder(m_sqlFilter.createFilterClause(m_tableParams.getFilters(), m_sqlTable));
    if (m_tableParams instanceof WorklistTableParams && ((WorklistTableParams) m_tableParams).m_list != null) {
      WorklistTableParams wtp = (WorklistTableParams) m_tableParams;
      wc.append(listClause(wtp.getListOwner(), wtp.m_list));
    }
    if (m_globalRestriction)
      wc.append(listClause("@system", UserList.ACCESSFILTERNAME));
    for (String p : m_parts)
      wc.append(p);
    if (extra != null)
      wc.append(" AND ").append(extra);
    // Every piece starts with " AND ", so dropping the first four characters removes the first
    // AND: " AND a AND b" gives " WHERE a AND b".
    return wc.length() == 0 ? "" : " WHERE" + wc.substring(4);
  }

  private static String listClause(String owner, String list) {
    UserList ul = new UserList();
    ul.setUser(owner);
    ul.setList(list);
    return ul.getFilterClause();
  }

  /** The condition "after the row with these sorting values" in the order (or before it, reversed). */
  private String afterClause(String[] values, boolean reverse, List<String> params) throws SQLException {
    List<String[]> cols = sortColumns();
    // The context must come from the same sort, since values pair with columns by position.
    if (values.length != cols.size())
      throw new SQLException("the context has " + values.length + " sorting values, the order " + cols.size());
    StringBuilder or = new StringBuilder();
    // Row-value comparison spelled out: for (DATE desc, STYIUID asc) and values (D, U) it is
    // (DATE<? OR DATE IS NULL) OR (DATE=? AND STYIUID>?).
    for (int k = 0; k < cols.size(); k++) {
      StringBuilder and = new StringBuilder();
      for (int i = 0; i < k; i++) {
        // Earlier columns must equal their values, a null value as IS NULL with no parameter.
        and.append(values[i] == null ? cols.get(i)[0] + " IS NULL" : cols.get(i)[0] + "=?").append(" AND ");
        if (values[i] != null)
          params.add(values[i]);
      }
      // NULL sorts first ascending: after a NULL come the values, after a value come the greater ones
      boolean desc = "d".equals(cols.get(k)[1]) != reverse;
      String c = cols.get(k)[0];
      // Descending puts NULL last, so nothing follows a NULL in this column.
      if (values[k] == null)
        and.append(desc ? "1=0" : c + " IS NOT NULL");
      else {
        and.append(desc ? "(" + c + "<? OR " + c + " IS NULL)" : c + ">?");
        // Parameters are added in the order their placeholders appear.
        params.add(values[k]);
      }
      or.append(k > 0 ? " OR " : "").append("(").append(and).append(")");
    }
    return "(" + or + ")";
  }

  protected void setQueryParameters(PreparedStatement ps) throws SQLException {
    // Positions start at 1, in the order afterClause added them.
    for (int i = 0; i < m_queryParams.size(); i++)
      ps.setString(i + 1, m_queryParams.get(i));
  }

  /** The sorting values of the current row, as the context of the next incremental page. */
  public Object getIncrementalContext() {
    List<String[]> cols = sortColumns();
    String[] v = new String[cols.size()];
    try {
      for (int i = 0; i < v.length; i++)
        v[i] = m_rs.getString(cols.get(i)[0]);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return new DBLDSWrapperSqlResult.IncrementalContext(v);
  }

  /** {previous study UID, next study UID} around the row with these sorting values; null where there is none. */
  public String[] getNeighbourRowsByValues(String[] sortingValues, QueryPart part) throws SQLException {
    // The part stays in the WHERE clause of every later query of this result.
    if (part != null)
      addToWhereClause(part);
    String[] ret = new String[2];
    for (int n = 0; n < 2; n++) {
      List<String> params = new ArrayList<String>();
      // n=0 searches the reversed order for the nearest row before, n=1 the normal order for the
      // nearest after. Uses LIMIT.
      String sql = "select " + UIDCOLUMN + " from " + m_sqlTable + where(afterClause(sortingValues, n == 0, params))
          + orderClause(n == 0) + " LIMIT 1";
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
        for (int i = 0; i < params.size(); i++)
          ps.setString(i + 1, params.get(i));
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next())
            ret[n] = rs.getString(1);
        }
      }
    }
    return ret;
  }

  /** A raw column of the current row. */
  public String getPrefetchFieldValue(String column) throws SQLException, IOException, IMException {
    return m_rs.getString(column);
  }

  /** True when the row's super study groups other studies too. */
  public boolean isExpanded() throws SQLException, IOException, IMException {
    // Runs the full expansion query just to test for rows.
    return expandRow(m_session, false).length > 0;
  }

  /** The other studies of the row's super study, one row each, with the fields of the page. */
  public SingleRowResult[] expandRow(IMSession session, boolean flag) throws SQLException, IOException, IMException {
    // Taken from the current row; without a super study there is nothing to expand.
    String superUID = m_rs.getString(SUPERUIDCOLUMN);
    List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
    if (superUID == null || superUID.length() == 0)
      return new SingleRowResult[0];
    String[] fields = getFields(m_tableParams.getFields());
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + m_sqlTable + " where "
        + SUPERUIDCOLUMN + "=? and " + UIDCOLUMN + "<>?")) {
      ps.setString(1, superUID);
      ps.setString(2, m_rs.getString(UIDCOLUMN));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Properties p = new Properties();
          for (String f : fields) {
            String db = m_sqlFilter.getDbName(f);
            if (db == null || db.length() == 0)
              continue;
            List<String> v = new ArrayList<String>();
            for (String c : db.split(","))
              v.add(rs.getString(c) == null ? "" : rs.getString(c));
            p.setProperty(f, String.join("_", v));
          }
          rows.add(new SingleRowResult(p));
        }
      }
    }
    return rows.toArray(new SingleRowResult[rows.size()]);
  }
}
