/*
 * Serves a worklist over the study table for QC merging. With listStudies, rows with MAINST >= 0
 * are listed; otherwise rows with MAINST < 0 whose THEDATE is null or not later than today. The
 * constructor maps the DB fields that the Matching object depends on to column ids and requires
 * those columns, so that getMatchingStudies can turn the current row into Properties and ask
 * Matching for nearly matching studies. getStudyPrp reads any study by STYIUID for comparison.
 */
package mellevex.imtables;

import mellevex.dcprocessing.Matching;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class QCMergeResult extends WorklistResult {

  protected final static boolean DEBUG = false;
  protected static Syslog m_logger = new Syslog( "QCMergeResult", 0, IMEnvBase.getEnv("LOG_FACILITY") );
  protected void debug(String s) { }

  Matching m_matching = new Matching();
  boolean m_listStudies;
  private static Properties DB2COLIDCACHE = new Properties();
  
  public QCMergeResult(IMSession is, TableDescriptor td, boolean listStudies) {
    super(is, td);
    m_listStudies = listStudies;
    if (listStudies)
      addToWhereClause(new QueryPart(" AND MAINST>=0"));
    else
      addToWhereClause(new QueryPart(" AND MAINST<0 AND (THEDATE IS NULL OR THEDATE<='"+ Helper.longToDate(System.currentTimeMillis())+"')"));
    // Resolving the colids here means an unmapped dependent DB field fails construction with a
    // RuntimeException.
    Set<String> dep = db2Colid(m_matching.getDependingDBFields());
    this.setRequiredFields(dep.toArray(new String[]{}));
    m_sqlTable = DBLayoutFactory.studyTable;
  }

  
  /**
   * Caches, per DB field name, the first colid for that name that belongs to the study table. If
   * no colid qualifies, it throws, and nothing is cached for that field.
   */
  private static String db2Colid(String dbField) {
    if (! DB2COLIDCACHE.containsKey(dbField)) {
      Set<String> studyColids = IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable);
      Set<String> colids = IMBaseFieldManager.getColidsForDBName(dbField);
      for (String colid : colids) {
        if (studyColids.contains(colid)) {
          DB2COLIDCACHE.setProperty(dbField, colid);
          break;
        }
      }      
      if (! DB2COLIDCACHE.containsKey(dbField))
        throw new RuntimeException("Could not identify COLID for DBName " + dbField);
    }
    return DB2COLIDCACHE.getProperty(dbField);
  }
  
  private static Set<String> db2Colid(Set<String> dbFields) {
    Set<String> result = new HashSet<String>();
    for (String dbField : dbFields)
      result.add(db2Colid(dbField));
    return result;
  }
  
  private Properties getCurrentRowAsPrp() {
    Properties result = new Properties();
    // make all the fields available
    for (String dbField : m_matching.getDependingDBFields()) {
      String colid = db2Colid(dbField);
      String value = getValue(colid);
      // A DA_TM colid holds two columns joined with "_". The part before "_" goes to the field its
      // DB name starts with, and the part after goes to the other field. For "A_B" that gives "A"
      // or "B". Without "_", the first field gets the whole value and the second gets "".
      if ("DA_TM".equals(IMBaseFieldManager.staticGetVR(colid))) {
        int pos = value.indexOf("_");
        if (IMBaseFieldManager.staticGetDbName(colid).startsWith(dbField)) {
          value = (pos==-1 ? value : value.substring(0,pos));
        } else {
          value = (pos==-1 ? "" : value.substring(pos+1));
        }
      }
      result.setProperty(dbField, value);
    }
    return result;
  }

  /**
   * Returns null when there is no current row or when matching throws; errors are only logged.
   */
  public String[] getMatchingStudies() {
    if (m_rs==null)
      return null;
    String[] ret = null;
    try {
      Properties prp = getCurrentRowAsPrp();
      ret = m_matching.getAlmostMatchingStudies(prp, m_sqlTable);
      DEBUG(m_matching.getDebug());
      for (Enumeration myenum = prp.propertyNames(); myenum.hasMoreElements(); ) {
        String key = (String) myenum.nextElement();
        String value = prp.getProperty(key);
        DEBUG(key+" := "+value);
      }

    } catch (Throwable t) { DEBUG(t.toString()); }

    if (null==ret) DEBUG("matchingStudies is NULL"); else DEBUG("matchingStudies length is"+ret.length);
    return ret;
  }

  /**
   * Returns null for null arguments or an unknown STYIUID. Multi-column fields are joined with
   * "_", with null columns as "", so columns "x" and null give "x_". Fields whose value ends up
   * empty are left out.
   */
  public Properties getStudyPrp(String targetStudyID, String[] fields) {
    if (targetStudyID==null || fields==null) {
      DEBUG("getStudyPrp returns null");
      return null;
    }
    Properties prp = null;
    DEBUG("getStudyPrp "+targetStudyID);
    DEBUG("select * from "+m_sqlTable+" where STYIUID='"+targetStudyID+"'");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from "+m_sqlTable+" where STYIUID=?")) {
      ps.setString(1, targetStudyID);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        DEBUG("getStudyPrp next");
        prp = new Properties();
        for (int i = 0; i < fields.length; i++) {
          String dbName = m_sqlFilter.getDbName(fields[i]);
          StringTokenizer strTok = new StringTokenizer(dbName,",");
          String val = "";
          while( strTok.hasMoreTokens() ) {
            String add = rs.getString(strTok.nextToken());
            if(add==null) {
              add="";
            }
            val+="_" + add;
          }
          if(val.length()>0) val = val.substring(1);
          if (! "".equals(val))
          {
            DEBUG("getStudyPrp add "+fields[i]+" := "+val);
            prp.setProperty(fields[i], val);
          }
        }

      }
      rs.close();
    } catch (SQLException e) { DEBUG(e.toString()); }
    return prp;
  }

  public String getDebug() {
    return super.getDebug()+"["+m_selectQuery+"]";
  }

  public String[] getIDFields() {
    return new String[] { "SYUI" };
  }

}
