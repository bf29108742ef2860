package mellevex.tables;

import java.util.Properties;

/** Describes a table page: its parameters, properties, field manager and package. */
public class TableDescriptor {

  private String m_page;
  private TableParams m_params;
  private Properties m_properties;
  private FieldManager m_fieldManager;
  private String m_package;
  /**
   * One sort level unless it is set.
   */
  private int m_sortDepth = 1;

  public TableDescriptor() {
  }

  /** The table of <tt>page</tt>; the flags (what the page may show and do) are not read. */
  public TableDescriptor(String page, boolean a, boolean b, boolean c, boolean d) {
    // Only the page is kept; params, properties and field manager stay null until they are set.
    m_page = page;
  }

  public String getPage() {
    return m_page;
  }

  public void setTableParams(TableParams params) {
    m_params = params;
  }

  public TableParams getTableParams() {
    return m_params;
  }

  public void setTableProperties(Properties props) {
    m_properties = props;
  }

  public Properties getTableProperties() {
    return m_properties;
  }

  /**
   * Result(TableDescriptor) copies the field manager and params when it is built, so set them
   * before creating a result.
   */
  public void setFieldManager(FieldManager fm) {
    m_fieldManager = fm;
  }

  public FieldManager getFieldManager() {
    return m_fieldManager;
  }

  public void setTablePackage(String pkg) {
    m_package = pkg;
  }

  public void setSortDepth(int depth) {
    m_sortDepth = depth;
  }

  public int getSortDepth() {
    return m_sortDepth;
  }
}
