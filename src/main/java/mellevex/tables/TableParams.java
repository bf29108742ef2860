package mellevex.tables;

import java.util.Properties;

import mellevex.http.IMRequest;

/**
 * The fields, filters (colid to filter text), sorts (<tt>a_COLID</tt>/<tt>d_COLID</tt>), page
 * (1-based) and page size (0: no paging) of a table page, and its incremental context.
 */
public class TableParams {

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
}
