package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;

/**
 * The table parameters of a prior-studies page: the request's cFields, cSorts, cPage and cPageSize,
 * else the defaults set here; the extra parameters are the request parameters its links keep.
 */
public class RelevantTableParams extends TableParams {

  private final IMRequest m_request;
  private String[] m_extraParams = new String[0];

  public RelevantTableParams(IMRequest request) {
    m_request = request;
  }

  private String[] vals(String name) {
    return m_request == null ? null : m_request.getVals(name);
  }

  private int intVal(String name, int def) {
    String[] v = vals(name);
    try {
      // Only the first value counts; a value that is not a number keeps the default.
      return v == null ? def : Integer.parseInt(v[0]);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public void setDefaultFields(String[] fields) {
    String[] v = vals("cFields");
    // The request's cFields, when present, replace the given default.
    m_fields = v == null ? fields : decomposeFields(v);
  }

  public void setDefaultSort(String[] sort) {
    String[] v = vals("cSorts");
    m_sorts = v == null ? sort : decomposeFields(v);
  }

  public void setDefaultPage(int page) {
    m_page = intVal("cPage", page);
  }

  public void setDefaultPageSize(int size) {
    m_pageSize = intVal("cPageSize", size);
  }

  public void setExtraParams(String[] names) {
    m_extraParams = names;
  }

  /** The extra parameters the request holds, as <tt>&amp;name=value</tt> for links. */
  public String getExtraParams() {
    StringBuilder sb = new StringBuilder();
    for (String name : m_extraParams)
      if (m_request != null && m_request.getVal(name) != null)
        sb.append('&').append(name).append('=').append(mellevex.util.Helper.URLEncodeUTF8(m_request.getVal(name)));
    return sb.toString();
  }
}
