package mellevex.http;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.util.IMProperties;

/**
 * The parameters of a request together with the list that the request names. The parameters are
 * copied on first use; {@link #expandList(String)} adds the saved settings of the list to them and
 * {@link #delProperty(String)} removes one.
 */
public class IMRequest {

  private final IMSession m_session;
  private Map<String, String[]> m_params;
  private Iterator<String> m_parSeq;
  private ListDescriptor m_listDescriptor;

  public IMRequest(IMSession session) {
    m_session = session;
  }

  /**
   * The copy is made lazily, so delProperty, expandList and loadContext change the copy and never
   * the servlet's map. Without a request the copy stays empty.
   */
  private Map<String, String[]> params() {
    if (m_params == null) {
      m_params = new LinkedHashMap<String, String[]>();
      if (m_session.request != null)
        m_params.putAll(m_session.request.getParameterMap());
    }
    return m_params;
  }

  /** The first value of the parameter, or null. */
  public String getVal(String name) {
    String[] v = params().get(name);
    return v == null || v.length == 0 ? null : v[0];
  }

  /** All values of the parameter, or null when it is absent. */
  public String[] getVals(String name) {
    return params().get(name);
  }

  public void delProperty(String name) {
    params().remove(name);
  }

  /** The list the request names (see {@link ListDescriptor#process}). */
  public ListDescriptor getListDescriptor() {
    if (m_listDescriptor == null)
      m_listDescriptor = new ListDescriptor(0, m_session.regID, null);
    return m_listDescriptor;
  }

  /** Adds the saved settings of the request's list that the request does not give itself. */
  public void expandList() {
    ListDescriptor ld = getListDescriptor();
    if (ld.getListName() == null)
      return;
    IMProperties p = new IMProperties();
    p.recRead(GenericUserList.getListFileName(ld.getListType(), ld.getListOwner(), ld.getListName()));
    // Request parameters win over saved ones. cFields and cSorts are saved one value per line and
    // become several values.
    for (String key : p.stringPropertyNames())
      if (!params().containsKey(key))
        params().put(key, "cFields".equals(key) || "cSorts".equals(key) ? p.getProperty(key).split("\n")
            : new String[] { p.getProperty(key) });
  }

  /** Like {@link #expandList()}; the list type is that of the descriptor, not of <tt>page</tt>. */
  public void expandList(String page) {
    expandList();
  }

  public void initParSeq() {
    // Iterates in insertion order: request parameters first, then those that were added. Adding or
    // removing parameters while iterating throws ConcurrentModificationException.
    m_parSeq = params().keySet().iterator();
  }

  public boolean hasMoreParNames() {
    // initParSeq must be called first.
    return m_parSeq.hasNext();
  }

  public String nextParName() {
    return m_parSeq.next();
  }

  /** Adds the parameters of the stored context <tt>id</tt> ($TMP/contexts/&lt;id&gt;.rec) that the request lacks. */
  public void loadContext(String id) {
    IMProperties p = new IMProperties();
    // Only ids made of word characters, '.' and '-' are read; any other id adds nothing.
    if (id.matches("[\\w.-]+"))
      p.recRead(IMEnvBase.getEnv("TMP") + "/contexts/" + id + ".rec");
    for (String key : p.stringPropertyNames())
      if (!params().containsKey(key))
        params().put(key, new String[] { p.getProperty(key) });
  }
}
