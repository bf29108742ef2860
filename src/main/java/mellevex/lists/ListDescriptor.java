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

  /** Settles which list the request names, for that type and user. */
  public void process(int listType, String regID, IMRequest r) {
    throw new UnsupportedOperationException("part 06");
  }
}
