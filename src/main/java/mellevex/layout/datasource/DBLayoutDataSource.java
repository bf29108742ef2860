package mellevex.layout.datasource;

import mellevex.imtables.IMBaseFieldManager;

/** The database source of layouts. */
public class DBLayoutDataSource {

  /** The COLID of a form field named <tt>[COLID]</tt>, by its DICOM tag, or by the COLID itself. */
  public static String field2COLID(String fieldName) {
    if (fieldName.startsWith("[") && fieldName.endsWith("]"))
      return fieldName.substring(1, fieldName.length() - 1);
    String colid = IMBaseFieldManager.staticGetColidForTag(fieldName);
    return colid == null ? fieldName : colid;
  }
}
