package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/** Where the fields a layout shows come from, and whether and under which form name they are edited. */
public abstract class LayoutDataSource {

  /**
   * Kept for subclasses; this class does not read it.
   */
  protected final IMSession m_session;

  public LayoutDataSource(IMSession session) {
    m_session = session;
  }

  /** The field's value, or null. */
  public abstract String getValue_(FieldPointer f);

  public abstract boolean isEditable(FieldPointer f);

  /** The name of the field's HTML form input. */
  public abstract String getFormInputName(FieldPointer f);
}
