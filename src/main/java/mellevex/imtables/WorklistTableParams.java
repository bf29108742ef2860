package mellevex.imtables;

import java.util.Properties;

import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;

/** The parameters of a worklist page: user, list, filters, fields and sorts. */
public class WorklistTableParams extends TableParams {

  /** The user whose worklist this is. */
  public String m_user;
  protected String m_list;

  /** The list's name; "" when there is none and it is not <tt>required</tt>. */
  public String getListName(boolean required) {
    if (m_list == null && required)
      throw new IllegalStateException("no list");
    return m_list == null ? "" : m_list;
  }

  public WorklistTableParams(IMSession session, String regID, boolean isAdmin, boolean flag) {
    throw new UnsupportedOperationException("part 06");
  }

  public WorklistTableParams(String user) {
    throw new UnsupportedOperationException("part 06");
  }

  public WorklistTableParams(String user, String list, boolean cover) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setDefaultChangedFirst(String value) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setDefaultPriorityFirst(String value) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setDefaults(String page, IMSession session) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setFiltersDirectly(Properties filters) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setWorkstationID(String id) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setFieldsDirectly(String[] fields) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setSortsDirectly(String[] sorts) {
    throw new UnsupportedOperationException("part 06");
  }
}
