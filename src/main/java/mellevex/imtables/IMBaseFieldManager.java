package mellevex.imtables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.types.IMType;

/**
 * The fields (COLIDs) of the database, from the fields table <tt>Dcfields</tt> and the types table
 * <tt>Dctypes</tt>, read once. A field of several rows spans several columns: its DB names are
 * joined with <tt>,</tt>, its VRs, DICOM tags and custom tags with <tt>_</tt> (a date row and a time
 * row give <tt>DA_TM</tt>).
 */
public class IMBaseFieldManager implements FieldManager, SQLFilter {

  /**
   * The shared instance; getColidSet uses it for its table test.
   */
  public static IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

  private static Map<String, Field> s_fields = null;

  private static class Field {
    String dbName, vr, uiName, dicomTag, customTag, length;
    int maxLen;
    boolean isChar;
    Set<String> tables = new LinkedHashSet<String>();
  }

  /**
   * Read once under the class lock, then cached for the life of the class. A failed read throws
   * and leaves the cache empty, so the next call tries again.
   */
  private static synchronized Map<String, Field> fields() {
    if (s_fields != null)
      return s_fields;
    Map<String, Field> map = new HashMap<String, Field>();
    // Ordering by ID makes a field's first row supply its name, UI name, length, maximum length
    // and type; later rows only append. The left join keeps fields whose VR has no Dctypes row.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select f.*, t.DBTYPE, t.VRLEN from Dcfields f"
        + " left join Dctypes t on f.VR=t.VR order by f.ID"); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Field f = map.get(rs.getString("COLID"));
        String dbType = rs.getString("DBTYPE");
        if (f == null) {
          f = new Field();
          map.put(rs.getString("COLID"), f);
          f.dbName = rs.getString("DBNAME");
          f.vr = rs.getString("VR");
          f.uiName = rs.getString("UINAME");
          f.dicomTag = rs.getString("DICOMTAG");
          f.customTag = rs.getString("CUSTOMTAG");
          f.length = rs.getString("VRLEN");
          f.maxLen = rs.getInt("MAXLEN");
          // A missing DBTYPE counts as character. Types starting with INT, FLOAT, BIGINT or
          // DECIMAL, in any case, are numeric: DECIMAL(10,2) is not character.
          f.isChar = dbType == null || !dbType.matches("(?i)(INT|FLOAT|BIGINT|DECIMAL).*");
        } else {
          f.dbName += "," + rs.getString("DBNAME");
          f.vr += "_" + rs.getString("VR");
          f.dicomTag += "_" + rs.getString("DICOMTAG");
          // Once the first row has no custom tag, the field stays without one.
          f.customTag = f.customTag == null ? null : f.customTag + "_" + rs.getString("CUSTOMTAG");
        }
        // The tables of all the field's rows, in order, without duplicates.
        if (rs.getString("DBTABLE") != null && rs.getString("DBTABLE").length() > 0)
          f.tables.add(rs.getString("DBTABLE"));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("Reading the fields table failed", e);
    }
    return s_fields = map;
  }

  private static Field field(String colid) {
    return fields().get(colid);
  }

  public static String staticGetVR(String colid) {
    Field f = field(colid);
    return f == null ? null : f.vr;
  }

  /** The column, <tt>DATECOL,TIMECOL</tt> for a two-column field, or null for an unknown field. */
  public static String staticGetDbName(String colid) {
    Field f = field(colid);
    return f == null ? null : f.dbName;
  }

  public static String staticGetUiName(String colid) {
    Field f = field(colid);
    // An unknown field shows its COLID.
    return f == null ? colid : f.uiName;
  }

  /** The tables that the field's columns need joined. */
  public static Collection<String> staticGetTableNames(String colid) {
    Field f = field(colid);
    return f == null ? new LinkedHashSet<String>() : f.tables;
  }

  /** The COLID of the field with this DICOM tag, or null. */
  public static String staticGetColidForTag(String tag) {
    // A linear scan in HashMap order, so for two fields with the same tag the one returned is not
    // fixed.
    for (Map.Entry<String, Field> e : fields().entrySet())
      if (tag.equals(e.getValue().dicomTag))
        return e.getKey();
    return null;
  }

  /** The COLIDs whose columns are in <tt>table</tt>. */
  public static Set<String> getColidSet(String table) {
    Set<String> s = new LinkedHashSet<String>();
    for (String colid : fields().keySet())
      if (DEFAULTFIELDMANAGER.isInTable(colid, table))
        s.add(colid);
    return s;
  }

  /** The COLIDs whose columns include <tt>dbColumn</tt>; empty for none. */
  public static Set<String> getColidsForDBName(String dbColumn) {
    Set<String> s = new LinkedHashSet<String>();
    for (Map.Entry<String, Field> e : fields().entrySet())
      if (e.getValue().dbName != null && java.util.Arrays.asList(e.getValue().dbName.split(",")).contains(dbColumn))
        s.add(e.getKey());
    return s;
  }

  /** The field manager for the layout of a page. */
  public static FieldManager createFieldManager(IMSession session, String page, Object x) {
    return DBLayoutFactory.getDefaultFieldManager(session, page);
  }

  /** The maximum length of the field's column; 0 when unknown. */
  public int getMaxLen(String colid) {
    Field f = field(colid);
    return f == null ? 0 : f.maxLen;
  }

  /** The length of the field's VR as text, e.g. <tt>64</tt> or <tt>10,2</tt>. */
  public String getLength(String colid) {
    Field f = field(colid);
    return f == null ? null : f.length;
  }

  public String getDbName(String colid) {
    return staticGetDbName(colid);
  }

  public String getVR(String colid) {
    return staticGetVR(colid);
  }

  /** True for a character column, whose values are quoted and cut to length. */
  public boolean isChar(String colid) {
    // Precondition: colid is a known field, or this throws NullPointerException.
    return field(colid).isChar;
  }

  public String getDicomTag(String colid) {
    Field f = field(colid);
    return f == null ? null : f.dicomTag;
  }

  /** The private tag of a custom field, or null. */
  public String getCustomField(String colid) {
    Field f = field(colid);
    return f == null ? null : f.customTag;
  }

  public String displayText(String value, String colid) throws SQLException {
    return IMType.getTypeFor(colid, getVR(colid)).displayText(value);
  }

  public String displayText(String value, String colid, Result row, Properties texts) {
    return IMType.getTypeFor(colid, getVR(colid)).displayFieldText(value, colid, row, texts);
  }

  public String getFilterAndClause(String filterText, String colid) {
    return IMType.getTypeFor(colid, getVR(colid)).filterSQLClauseAND(getDbName(colid), filterText);
  }

  /** The study table (STUDYTBL). */
  public String getTableName() {
    return IMEnvBase.getEnv("STUDYTBL");
  }

  /** True when the field's columns are in <tt>table</tt> (a field without a table is in the main table). */
  public boolean isInTable(String colid, String table) {
    Field f = field(colid);
    if (f == null)
      return false;
    // A field with no DBTABLE rows is only in the study table.
    return f.tables.isEmpty() ? table.equals(getTableName()) : f.tables.contains(table);
  }

  public String createFilterClause(Properties filters, String table) {
    return IMType.createFilterClause(filters, this);
  }
}
