package mellevex.imtables;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableParams;
import mellevex.util.IMProperties;

/**
 * The parameters of a worklist page: user, list, filters, fields and sorts. They come from a list
 * file (<tt>cFields</tt>, <tt>cSorts</tt>, <tt>cPageSize</tt>; its filter clause is the list's, see
 * WorklistResult), from the request, or are set directly.
 */
public class WorklistTableParams extends TableParams {

  /** The fields and sorts of a page that names none. */
  public static final String[] DEFAULT_FIELDS = { "PANM", "PAID", "DATE", "MODY", "DSCR", "N___" };
  /**
   * setDefaults puts these in when the fields or sorts are empty.
   */
  public static final String[] DEFAULT_SORTS = { "d_DATE" };
  public static final int DEFAULT_PAGESIZE = 20;

  /** The user whose worklist this is. */
  public String m_user;
  protected String m_list;
  protected String m_listOwner;
  protected String m_workstationID;
  protected boolean m_defaultChangedFirst = true, m_defaultPriorityFirst = true;

  /** The list's name; "" when there is none and it is not <tt>required</tt>. */
  public String getListName(boolean required) {
    if (m_list == null && required)
      throw new IllegalStateException("no list");
    return m_list == null ? "" : m_list;
  }

  /** The owner of the list: the user, <tt>#group</tt> or <tt>@system</tt>. */
  public String getListOwner() {
    // When no owner was given, the user owns the list.
    return m_listOwner == null ? m_user : m_listOwner;
  }

  /** The settings of the request: <tt>cList</tt> (<tt>[owner/]name</tt>), <tt>cFields</tt>, <tt>cSorts</tt>, <tt>cPage</tt>, <tt>cPageSize</tt>, <tt>qf_COLID</tt>. */
  public WorklistTableParams(IMSession session, String regID, boolean isAdmin, boolean flag) {
    m_user = regID;
    IMRequest r = session.imRequest;
    m_request = r;
    String list = r.getVal("cList");
    if (list != null && list.length() > 0) {
      // Without a slash, indexOf gives -1 and substring(0) keeps the whole value as the name, with
      // the user as owner. Only the first slash splits: "#grp/x" gives owner "#grp" and name "x".
      int i = list.indexOf('/');
      m_listOwner = i < 0 ? regID : list.substring(0, i);
      m_list = list.substring(i + 1);
    }
    if (r.getVals("cFields") != null)
      m_fields = lines(r.getVals("cFields"));
    if (r.getVals("cSorts") != null)
      m_sorts = lines(r.getVals("cSorts"));
    // A missing or non-numeric cPageSize gives 0, which setDefaults turns into DEFAULT_PAGESIZE. A
    // missing cPage gives page 1.
    m_pageSize = number(r.getVal("cPageSize"), 0);
    m_page = number(r.getVal("cPage"), 1);
    r.initParSeq();
    while (r.hasMoreParNames()) {
      String p = r.nextParName();
      // An empty value sets no filter. The key drops the prefix, so qf_PAID filters PAID.
      if (p.startsWith("qf_") && r.getVal(p).length() > 0)
        m_filters.setProperty(p.substring(3), r.getVal(p));
    }
  }

  /** A worklist of <tt>user</tt> without a list; its filters are set directly. */
  public WorklistTableParams(String user) {
    m_user = user;
  }

  /**
   * The list <tt>list</tt> of <tt>user</tt> (or <tt>owner/list</tt>). <tt>cover</tt>: all the rows,
   * not only the list's first page.
   */
  public WorklistTableParams(String user, String list, boolean cover) {
    m_user = user;
    int i = list.indexOf('/');
    m_listOwner = i < 0 ? user : list.substring(0, i);
    m_list = list.substring(i + 1);
    IMProperties p = new IMProperties();
    p.recRead(GenericUserList.getListFileName(0, m_listOwner, m_list));
    // A list file keeps one entry per line and splits only on newlines, unlike the request values.
    if (p.getProperty("cFields", "").length() > 0)
      m_fields = p.getProperty("cFields").split("\n");
    if (p.getProperty("cSorts", "").length() > 0)
      m_sorts = p.getProperty("cSorts").split("\n");
    // With cover, the page size is not taken from the list file.
    if (!cover)
      m_pageSize = number(p.getProperty("cPageSize"), 0);
  }

  /**
   * Each value may hold several entries split by newlines or semicolons, and blank entries are
   * dropped: {"PANM;PAID", " DATE\n"} gives PANM, PAID, DATE.
   */
  private static String[] lines(String[] vals) {
    List<String> l = new ArrayList<String>();
    for (String v : vals)
      for (String s : v.split("[\n;]"))
        if (s.trim().length() > 0)
          l.add(s.trim());
    return l.toArray(new String[l.size()]);
  }

  /**
   * A null string fails on trim, and that exception is caught with the parse error, so both give
   * dflt.
   */
  private static int number(String s, int dflt) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return dflt;
    }
  }

  public void setDefaultChangedFirst(String value) {
    // Only "true", in any case, gives true; null or any other text gives false.
    m_defaultChangedFirst = Boolean.valueOf(value);
  }

  public void setDefaultPriorityFirst(String value) {
    m_defaultPriorityFirst = Boolean.valueOf(value);
  }

  /** Fills what the request left out with the defaults of the page. */
  public void setDefaults(String page, IMSession session) {
    // An empty array or a page size of zero or below takes the default.
    if (m_fields.length == 0)
      m_fields = DEFAULT_FIELDS;
    if (m_sorts.length == 0)
      m_sorts = DEFAULT_SORTS;
    if (m_pageSize <= 0)
      m_pageSize = DEFAULT_PAGESIZE;
  }

  /** Filters colid to filter text; <tt>;</tt> separates alternative values. */
  public void setFiltersDirectly(Properties filters) {
    m_filters = filters;
  }

  public void setWorkstationID(String id) {
    m_workstationID = id;
  }

  public String getWorkstationID() {
    return m_workstationID;
  }

  public void setFieldsDirectly(String[] fields) {
    m_fields = fields;
  }

  public void setSortsDirectly(String[] sorts) {
    m_sorts = sorts;
  }
}
