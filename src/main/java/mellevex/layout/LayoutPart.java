package mellevex.layout;

import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.layout.macro.LayoutMacro;

/**
 * One part of a layout: the macro that shows it (property <tt>macro</tt>, a class under
 * <tt>mellevex.layout.macro</tt>, e.g. <tt>input.TextAreaInputMacro</tt>) and that macro's properties.
 */
public class LayoutPart {

  private final Properties m_props;

  public LayoutPart(Properties props) {
    m_props = props;
  }

  public String getProperty(String key) {
    return m_props.getProperty(key);
  }

  /** The part's macro, its properties checked. */
  public LayoutMacro createMacro() throws IMException {
    LayoutMacro macro;
    try {
      // The class must extend LayoutMacro and have a public LayoutPart constructor. A missing
      // property tries the class "null" and so fails.
      macro = (LayoutMacro) Class.forName("mellevex.layout.macro." + getProperty("macro"))
          .getConstructor(LayoutPart.class).newInstance(this);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IMException("Unknown layout macro " + getProperty("macro"));
    }
    // Runs before the macro is returned, so a part missing required properties fails here.
    macro.checkProperties();
    return macro;
  }
}
