package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/** Shows one layout part: made by LayoutPart.createMacro, asked for its HTML by the page. */
public abstract class LayoutMacro {

  /**
   * A shorthand for subclasses comparing the mode.
   */
  protected static final OperatingMode EDITING = OperatingMode.EDITING;

  protected final LayoutPart m_part;

  public LayoutMacro(LayoutPart part) {
    m_part = part;
  }

  /** Reads the macro's properties from its part. */
  public void checkProperties() throws IMException {
  }

  /** The macro's property, or <tt>def</tt> when the part has none. */
  protected String getProperty(String key, String def) {
    String value = m_part.getProperty(key);
    // Null is returned only for a missing key. An empty value is returned as it is.
    return value == null ? def : value;
  }

  /** The part's HTML after <tt>pre</tt>; <tt>postFix</tt> follows the field names of a repeated part. */
  public abstract String getHtml(String pre, OperatingMode mode, LayoutDataSource source, String postFix);
}
