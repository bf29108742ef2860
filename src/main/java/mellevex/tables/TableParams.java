package mellevex.tables;

import java.util.Properties;

import mellevex.http.IMRequest;

/**
 * The fields, filters (colid to filter text), sorts (<tt>a_COLID</tt>/<tt>d_COLID</tt>), page
 * (1-based) and page size (0: no paging) of a table page, and its incremental context.
 */
public class TableParams {

  /**
   * Defaults until set: no fields, filters or sorts, first page, no paging, no incremental
   * context.
   */
  protected String[] m_fields = new String[0];
  protected Properties m_filters = new Properties();
  protected String[] m_sorts = new String[0];
  protected int m_page = 1;
  protected int m_pageSize = 0;
  protected String m_incremental = null;
  protected IMRequest m_request;

  public String[] getFields() {
    return m_fields;
  }

  public Properties getFilters() {
    return m_filters;
  }

  public String[] getSort() {
    return m_sorts;
  }

  public int getPage() {
    return m_page;
  }

  public int getPageSize() {
    return m_pageSize;
  }

  /** Where the previous page stopped, or null for the first page. */
  public String getIncremental() {
    return m_incremental;
  }

  public void setIncremental(String context) {
    m_incremental = context;
  }

  public void setPageDirectly(int page) {
    m_page = page;
  }

  public void setPageSize(int size) {
    m_pageSize = size;
  }

  /** The request the parameters were read from, or null. */
  public IMRequest getRequest() {
    return m_request;
  }

  /** Field lists as sent by a page, each entry one COLID or several separated by commas or spaces. */
  public static String[] decomposeFields(String[] fields) {
    // Splits each entry on runs of commas and whitespace. {"A,B", " C  D"} gives {A, B, C, D}; the
    // empty piece before a leading separator is skipped.
    java.util.List<String> l = new java.util.ArrayList<String>();
    for (String f : fields)
      for (String c : f.split("[,\\s]+"))
        if (c.length() > 0)
          l.add(c);
    return l.toArray(new String[l.size()]);
  }

  public void setFields(String[] fields) {
    // The array is kept as given, not copied, so later changes by the caller show here.
    m_fields = fields;
  }

  public void setFilters(Properties filters) {
    m_filters = filters;
  }

  public void setSort(String[] sorts) {
    m_sorts = sorts;
  }

  /** Calculated fields are computed only when read; the plain results here compute none ahead. */
  public void setCalcOnDemand() {
  }
}
