package mellevex.http.tabs;

import java.util.Vector;

/** A tab of the tab bar, read from the tab file: the right it needs, its title, its link and its sub-tabs. */
public class Tab {

  private final String m_priv;
  private final String m_title;
  /**
   * Not final, because setLink may replace the link read from the file.
   */
  private String m_link;
  private boolean m_selected = false;
  /**
   * Never null; being a Vector, its adds and reads are synchronized.
   */
  private final Vector<Subtab> m_subtabs = new Vector<Subtab>();

  public Tab(String priv, String title, String link) {
    m_priv = priv;
    m_title = title;
    m_link = link;
  }

  /** The title without surrounding spaces: "" for a blank tab. */
  public String getTitle() {
    return m_title.trim();
  }

  public String getLink() {
    return m_link;
  }

  public void setLink(String link) {
    m_link = link;
  }

  public String getPriv() {
    return m_priv;
  }

  public boolean isSelected() {
    return m_selected;
  }

  public void setSelected(boolean selected) {
    m_selected = selected;
  }

  public void addSubtab(Subtab subtab) {
    m_subtabs.addElement(subtab);
  }

  /** The sub-tabs, in file order; empty, never null, for a tab without sub-tabs. */
  public Vector<Subtab> getSubtabs() {
    return m_subtabs;
  }
}
