package mellevex.layout.datasource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;

/** The database source of layouts: one study row; its fields are edited under their COLIDs. */
public class DBLayoutDataSource extends LayoutDataSource {

  private final Map<String, String> m_row = new HashMap<String, String>();

  public DBLayoutDataSource(IMSession session, String studyUID) throws SQLException, IMException {
    super(session);
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + IMEnv.getEnv("STUDYTBL")
        + " where STYIUID=?")) {
      ps.setString(1, studyUID);
      ResultSet rs = ps.executeQuery();
      // An unknown study fails here, when the source is built.
      if (!rs.next())
        throw new IMException("No study " + studyUID);
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
        m_row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
    }
  }

  private String column(FieldPointer f) {
    String dbName = IMBaseFieldManager.staticGetDbName(field2COLID(f.m_sfieldID));
    // Null when the field has no DB name. No key is null, so such a field has no value and is not
    // editable.
    return dbName == null ? null : dbName.toUpperCase();
  }

  @Override
  public String getValue_(FieldPointer f) {
    return m_row.get(column(f));
  }

  /** A field is editable when it is a column of the row. */
  @Override
  public boolean isEditable(FieldPointer f) {
    return m_row.containsKey(column(f));
  }

  @Override
  public String getFormInputName(FieldPointer f) {
    return field2COLID(f.m_sfieldID);
  }

  /** The COLID of a form field named <tt>[COLID]</tt>, by its DICOM tag, or by the COLID itself. */
  public static String field2COLID(String fieldName) {
    // "[X]" gives X without a lookup. Otherwise the name is tried as a DICOM tag, then taken as a
    // COLID.
    if (fieldName.startsWith("[") && fieldName.endsWith("]"))
      return fieldName.substring(1, fieldName.length() - 1);
    String colid = IMBaseFieldManager.staticGetColidForTag(fieldName);
    return colid == null ? fieldName : colid;
  }
}
