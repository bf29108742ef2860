package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

/** Study queries for the pages and the study tasks. */
public class StudyToolbox {

  private static String studyValue(String study, String column) throws SQLException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT " + column + " FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** An order (a scheduled study without images) has MAINST below 0. */
  public static boolean isOrder(String study) {
    try {
      String mainst = studyValue(study, "MAINST");
      return mainst != null && Integer.parseInt(mainst) < 0;
    } catch (SQLException | NumberFormatException e) {
      Helper.defaultCatch(e);
      return false;
    }
  }

  /** The source study of the study's group (SRCSTUDY); the study itself when it has no group. */
  public static String getSourceStudyDB(String study) throws SQLException {
    String src = studyValue(study, "SRCSTUDY");
    return src == null || src.isEmpty() ? study : src;
  }

  /**
   * Sorts the study's object files (FNAME of OBJECTTBL) by the rules: those that a rule selects go to
   * toDel, the others to toKeep (when not null). A rule is &lt;column of OBJECTTBL&gt;=&lt;value&gt;, * in the
   * value matching any text. False when a rule cannot be read.
   */
  public static boolean collectObjectsByRules(String study, Collection<String> rules, Set<String> toDel, Set<String> toKeep) {
    StringBuilder select = new StringBuilder();
    for (String rule : rules) {
      int eq = rule.indexOf('=');
      if (eq < 1 || !rule.substring(0, eq).trim().matches("\\w+"))
        return false;
      select.append(select.length() == 0 ? "" : " OR ").append(rule.substring(0, eq).trim()).append(" LIKE ?");
    }
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT FNAME, "
        + (select.length() == 0 ? "0" : select.toString()) + " AS SEL FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?")) {
      int i = 1;
      for (String rule : rules)
        ps.setString(i++, rule.substring(rule.indexOf('=') + 1).trim().replace("%", "\\%").replace('*', '%'));
      ps.setString(i, study);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        if (rs.getInt("SEL") > 0)
          toDel.add(rs.getString("FNAME"));
        else if (toKeep != null)
          toKeep.add(rs.getString("FNAME"));
      }
      return true;
    } catch (SQLException e) {
      Helper.ERRORLOG("StudyToolbox", "collectObjectsByRules " + rules + ": " + e);
      return false;
    }
  }

  /** The rules as the operation log's PARTIAL field shows them. */
  public static String rules2log(Collection<String> rules) {
    return "rules: " + String.join("; ", rules);
  }

  /** The study's source-study record (SRCSTUDY), or null when it has none. */
  public static String getSourceStudyDB(String study, boolean flag) throws SQLException {
    String src = studyValue(study, "SRCSTUDY");
    return src == null || src.isEmpty() ? null : src;
  }

  /** The source study of the study (the study itself when it has no source record). */
  public static String getSourceStudy(String study) throws SQLException {
    return getSourceStudyDB(study);
  }

  /** A one-row result of the study over every field of the study table. */
  public static Result getSingleStudyResult(IMSession session, String study) throws SQLException, IMException {
    TableParams tp = new TableParams();
    tp.setFields(IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("STUDYTBL")).toArray(new String[0]));
    return new SQLResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, tp, null) {
      protected String createWhereClause() {
        return " WHERE STYIUID=?";
      }

      protected void setQueryParameters(PreparedStatement ps) throws SQLException {
        ps.setString(1, study);
      }
    };
  }
}
