package mellevex.lists;

import mellevex.http.IMRequest;

/** Names one list: its type, owner and name. */
public class ListDescriptor {

  private int m_type;
  private String m_owner;
  private String m_name;

  public ListDescriptor(int listType, String owner, String listName) {
    m_type = listType;
    m_owner = owner;
    m_name = listName;
  }

  /** The list's rec file. */
  public String getFileName() {
    return GenericUserList.getListFileName(m_type, m_owner, m_name);
  }

  public int getListType() {
    return m_type;
  }

  public String getListOwner() {
    return m_owner;
  }

  public String getListName() {
    return m_name;
  }

  /** Settles which list the request names (<tt>cList</tt>: <tt>[owner/]name</tt>), for that type and user; none without <tt>cList</tt>. */
  public void process(int listType, String regID, IMRequest r) {
    // All three fields are reset on each call, so nothing from an earlier request carries over.
    m_type = listType;
    m_owner = regID;
    m_name = null;
    String list = r.getVal("cList");
    if (list != null && list.length() > 0) {
      int i = list.indexOf('/');
      // Without '/', i is -1 and the whole value is the name. "u1/a" gives owner u1 and name a.
      if (i > -1)
        m_owner = list.substring(0, i);
      m_name = list.substring(i + 1);
    }
  }
}
