/*
 * Builds the text content for an orders table, with one space-separated line per order group.
 * createTextFile first gathers group keys: PSTYIUID values of rows with MAINST < 0, plus STYIUID
 * values of such rows whose PSTYIUID is empty. When a single order group is given, only that
 * PSTYIUID is used. Each key is then queried for the requested columns, and its line is formed
 * from the first matching row plus a row count for the ONUM extra field. The content file and its
 * metadata are written only if every query succeeds; otherwise the method returns false.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.FieldManager;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class OrderResult extends TextFileResult {

  IMRequest m_request;

  IMFieldManager m_fieldManager;
  String singleOrderGroup = null;

  /**
   * Scans the index metadata for indexes on colName. Without ignorePosition, only an index that
   * has the column first qualifies, and the scan stops at the first one found. With
   * ignorePosition, the index that has the column at the lowest ordinal position wins. Returns
   * null if no index qualifies.
   */
  static String getIndexName (String tableName, String colName, boolean ignorePosition) throws SQLException {
    DatabaseMetaData dbmd = IMEnv.getDB().getMetaData();
    ResultSet rs = dbmd.getIndexInfo(null,null,tableName, false,false);
    int lowest = Integer.MAX_VALUE;
    String result = null;
    while (rs.next()) {
      String name = rs.getString("COLUMN_NAME");
      if ((colName).equals(name)) {
        int pos = rs.getInt("ORDINAL_POSITION");
        if (pos < lowest) {
          if (ignorePosition || pos==1) {
            lowest = pos;
            result = rs.getString("INDEX_NAME");
            if (pos==1) break;
          }
        }
      }
    }
    rs.close();
    return result;
  }


  public OrderResult(FieldManager fm, TableDescriptor td, String[] fields) {
    this(fm,td,fields,null);
  }

  /**
   * A non-null orderGroup makes createTextFile skip the database scan and emit at most one line,
   * for that PSTYIUID.
   */
  public OrderResult(FieldManager fm, TableDescriptor td, String[] fields, String orderGroup) {
    super(fm, td.getTableParams(), fields);
    this.singleOrderGroup = orderGroup;
    TableParams ti = td.getTableParams();
    m_fieldManager = (IMFieldManager) td.getFieldManager();
    m_request = ti.getRequest();
    m_request.expandList("/cases/orders.jsp");
    objectInit();
  }

  protected boolean createTextFile() {
    // first: get all PSTYIUIDs and STYIUIDs in our database
    List<String> psyuids = new ArrayList<String>();
    List<String> styiuids = new ArrayList<String>();
    if (singleOrderGroup==null) {
      try (Statement s = IMEnv.getDB().createStatement()) {
        boolean foundStyiuidsForEmptyPsyuid = false;
        ResultSet rs = s.executeQuery(
            "SELECT distinct PSTYIUID FROM "+DBLayoutFactory.studyTable + " where MAINST < 0");
        while (rs.next()) {
          String acc = rs.getString("PSTYIUID");
          // Null or empty PSTYIUIDs cannot key a group, so such rows are collected later by their
          // own STYIUID.
          if ((acc!=null) && (acc.length()>0)) {
            Helper.DEBUG("OrderResult.createTextFile","adding PSTYIUID: "+acc);
            psyuids.add(acc);
          } else {
            foundStyiuidsForEmptyPsyuid = true;
          }
        }
        rs.close();
        if (foundStyiuidsForEmptyPsyuid) {
          // Only an index with MAINST as its first column is forced into the query, using the
          // MySQL USE INDEX hint; when there is none, the query runs without a hint.
          String forcedIndex = getIndexName(DBLayoutFactory.studyTable, "MAINST", false);
          String use = "";
          if (forcedIndex != null) use = " USE INDEX ("+forcedIndex+")";

          rs = s.executeQuery(
              "SELECT distinct STYIUID FROM "+DBLayoutFactory.studyTable
              + use
              + " where MAINST < 0 and (PSTYIUID='' or PSTYIUID is NULL)");

          while (rs.next()) {
            String styiuid = rs.getString("STYIUID");
            Helper.DEBUG("OrderResult.createTextFile","adding STYIUID: "+styiuid);
            styiuids.add(styiuid);
          }
          rs.close();
        }
      } catch (Throwable t) {
        String msg = t.getMessage();
        if ((msg==null) || (msg.length()==0))
          msg = Helper.throwable2String(t);
        Helper.DEBUG("OrderResult.createTextFile", "error: "+msg);
        DEBUG("Constructor Error: "+t.getClass()+" : "+msg);
        return false;
      }
    } else {
      psyuids.add(singleOrderGroup);
    }

    StringBuffer sb = new StringBuffer();
    String[] fields = this.getFields(m_request.getVals("cFields"));
    // PSTYIUID is always selected. PSYU and extra fields are left out because they are not read as
    // columns here.
    String requiredFields = "PSTYIUID";
    for (int i=0; i<fields.length; i++) {
      String f = fields[i];
      if (f.equals("PSYU")) continue;
      if (OrderFieldManager.isExtraField(f)) continue;
      requiredFields += ","+m_fieldManager.getDbName(f);
    }

    // Group keys come first, then the empty-PSTYIUID studies. With 2 groups and 3 studies, acc_i
    // 0–1 reads psyuids, and acc_i 2–4 reads styiuids 0–2.
    for (int acc_i=0; acc_i<(psyuids.size()+styiuids.size()); acc_i++) {
      // get all PatientStudyType entities for the given PSTYIUID
      String psyuid = null;
      String styiuid = null;
      if (acc_i<psyuids.size()) {
        psyuid = psyuids.get(acc_i);
      } else {
        styiuid = styiuids.get(acc_i-psyuids.size());
      }

      PreparedStatement ps = null;
      try {
        String id = psyuid;
        String query = "SELECT "+requiredFields
          +" FROM "+IMEnvBase.getEnv("STUDYTBL")+" where MAINST < 0 AND PSTYIUID=?";
        if (styiuid!=null) {
          query = "SELECT "+requiredFields
          +" FROM "+IMEnvBase.getEnv("STUDYTBL")+" where MAINST < 0 AND STYIUID=?";
          id = styiuid;
        }

        ps = IMEnv.getDB().prepareStatement(query);
        ps.setString(1, id);
        ResultSet patRS = ps.executeQuery();
        // Counts rows by jumping to the last row. For 3 rows, getRow gives 3 and onum becomes 2,
        // and the ++ after first() restores 3. For no rows, first() fails and the group is
        // skipped.
        patRS.last();
        int onum = patRS.getRow()-1;
        patRS.beforeFirst();

        Map<String, List<String>> values = new HashMap<String, List<String>>();
        if (patRS.first()) {
          ++onum;

          // Values are taken from the first row only, so each list holds a single entry.
          for (int field_i=0; field_i<fields.length; field_i++) {
            String field = fields[field_i];
            if (OrderFieldManager.isExtraField(field)) continue;
            String value = Helper.URLEncode(getValue(patRS, field));
            List<String> vs = values.get(field);

            if (vs==null) { vs = new ArrayList<String>(); values.put(field, vs); }
            if (!vs.contains(value)) vs.add(value);
          }
        } else {
          // a group without orders (e.g. a cGroup that names none) gives no line
          continue;
        }
        for (int field_i=0; field_i<fields.length; field_i++) {

          String field = fields[field_i];
          String value = "";
          if (!OrderFieldManager.isExtraField(field)) {
            List<String> vs = values.get(field);
            value = vs.get(0);
            for (int x=1; x<vs.size(); x++)
              value += ";"+vs.get(x);
          } else {
            // ONUM is the only extra field with a value. Any other extra field throws, and the
            // catch below turns that into a false result.
            if ("ONUM".equals(field)) {
              value = ""+onum;
            } else {
              throw new RuntimeException("Extra field "+field+" unhandled!");
            }
          }

          sb.append(value);
          if (field_i==(fields.length-1)) {
            sb.append("\n");
          } else {
            sb.append(" ");
          }
        }
      } catch (Throwable t) {
        String msg = t.getMessage();

        if ((msg==null) || (msg.length()==0))
          msg = Helper.throwable2String(t);

        DEBUG("Constructor Error: "+t.getClass()+" : "+msg);
        Helper.DEBUG("OrderResult.createTextFile", "error: "+Helper.throwable2String(t));

        return false;
      } finally {
        try { if (ps != null) ps.close(); } catch (SQLException e) {}
      }
    }
    // The content goes to TMP/txt.<resultID>.content, and the field list and metadata are written
    // after it.
    Helper.writeTextFile(IMEnvBase.getEnv("TMP")+"/txt."+m_resultID+".content", sb.toString());
    m_metaData.setFields(fields);
    writeContentMeta();
    return true;
  }

  /**
   * Joins every column listed in the comma-separated DB name with "_". For "A,B" with values "x"
   * and "y" the result is "x_y". A null column becomes the text "null".
   */
  private String getValue(ResultSet rs, String field) throws SQLException {

    String dbName = m_fieldManager.getDbName(field);

    StringTokenizer st = new StringTokenizer(dbName, ",");
    String tok, value="";
    while (st.hasMoreTokens()) {
      tok = st.nextToken();
      value += "_"+rs.getString(tok);
    }
    if (value.length()>0) {
      value = value.substring(1);
    }
    return value;
  }

  public String[] getIDFields() { return m_requiredFields; }
}
