package mellevex.layout.datasource.pointer;

/** Names a field of a layout's data source: a COLID, <tt>[COLID]</tt> or a DICOM tag. */
public class FieldPointer {

  /**
   * Public and mutable. TextInputMacro makes new pointers for postfixes instead of changing this
   * one.
   */
  public String m_sfieldID;

  public FieldPointer(String fieldID) {
    m_sfieldID = fieldID;
  }
}
