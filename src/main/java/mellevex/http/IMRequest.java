package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;

/** The parameters of a request together with the list that the request names. */
public class IMRequest {

  private final IMSession m_session;

  public IMRequest(IMSession session) {
    m_session = session;
  }

  /** The first value of the parameter, or null. */
  public String getVal(String name) {
    return m_session.request == null ? null : m_session.request.getParameter(name);
  }

  /** All values of the parameter, or null when it is absent. */
  public String[] getVals(String name) {
    return m_session.request == null ? null : m_session.request.getParameterValues(name);
  }

  public void delProperty(String name) {
    throw new UnsupportedOperationException("part 06");
  }

  public ListDescriptor getListDescriptor() {
    throw new UnsupportedOperationException("part 06");
  }

  public void expandList() {
    throw new UnsupportedOperationException("part 06");
  }

  public void expandList(String page) {
    throw new UnsupportedOperationException("part 06");
  }

  public void initParSeq() {
    throw new UnsupportedOperationException("part 06");
  }

  public boolean hasMoreParNames() {
    throw new UnsupportedOperationException("part 06");
  }

  public String nextParName() {
    throw new UnsupportedOperationException("part 06");
  }
}
