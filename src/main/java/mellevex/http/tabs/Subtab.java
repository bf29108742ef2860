package mellevex.http.tabs;

import java.util.List;

/** A cell of the sub-tab row: its title, the rights it needs (as in TabBean.hasRight) and its link. */
public class Subtab {

  private final String m_title;
  private final String m_priv;
  private final String m_link;
  /**
   * Starts unselected; setSelected marks the current one.
   */
  private boolean m_selected = false;

  public Subtab(String title, String priv, String link) {
    m_title = title;
    m_priv = priv;
    m_link = link;
  }

  public String getTitle() {
    return m_title;
  }

  /** The link; null for a blank cell. */
  public String getLink() {
    return m_link;
  }

  public boolean isSelected() {
    return m_selected;
  }

  public void setSelected(boolean selected) {
    m_selected = selected;
  }

  /** The link is the one of the tab file; nothing to decide once the list is read. */
  public void setLinkPer() {
  }

  /** True when the user may see it; an empty requirement (as of a blank cell) needs nothing, even without rights. */
  public boolean hasRight(String rights, List<String> licenses) {
    if (m_priv == null || m_priv.length() == 0)
      return true;
    // A non-empty requirement goes to TabBean.hasRight together with the user's rights and
    // licences.
    return TabBean.hasRight(m_priv, rights, licenses);
  }
}
