package mellevex.jsputil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TreeSet;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Logs the changes that admins make to users, groups and lists to the admin audit log
 * <tt>$LOG/imadmin.log</tt>, one line an action: time, admin, what. A change lists the columns of
 * the user's or group's row that differ before and after (the password only as changed).
 */
public class IMAdminLogger {

  private final String m_admin;
  private final String m_target;
  private final boolean m_isGroup;
  private Properties m_old;
  private Properties m_new;

  /**
   * Call setOldState before the change and setNewState after it; writeLog needs both.
   */
  public IMAdminLogger(String admin, String target, boolean isGroup) throws SQLException {
    m_admin = admin;
    m_target = target;
    m_isGroup = isGroup;
  }

  public IMAdminLogger(String admin, String target) throws SQLException {
    this(admin, target, false);
  }

  public void setOldState() throws SQLException {
    m_old = readRow();
  }

  public void setNewState() throws SQLException {
    m_new = readRow();
  }

  public void writeLog() throws SQLException {
    StringBuilder sb = new StringBuilder();
    // Takes the columns of both states in name order, so columns that appear or vanish are listed
    // too.
    TreeSet<Object> cols = new TreeSet<Object>(m_new.keySet());
    cols.addAll(m_old.keySet());
    for (Object col : cols) {
      String was = m_old.getProperty((String) col), is = m_new.getProperty((String) col);
      // NAME going from A to B logs " NAME=B (was A);". A column that vanishes logs "=null".
      // PASSWD logs only " PASSWD changed;".
      if (was == null ? is != null : !was.equals(is))
        sb.append(' ').append(col).append(col.equals("PASSWD") ? " changed" : "=" + is + (m_old.isEmpty() ? "" : " (was " + was + ")")).append(';');
    }
    // Nothing is logged when no column differs. An empty old row means the target did not exist
    // before, so the line says "created" and drops the "was" parts.
    if (sb.length() > 0)
      log(m_admin, (m_old.isEmpty() ? "created " : "changed ") + kind(m_isGroup) + m_target + ":" + sb);
  }

  public static void logDeletion(IMSession session, String id, boolean isGroup) throws SQLException {
    log(session.regID, "deleted " + kind(isGroup) + id);
  }

  public static void logCopyAction(IMSession session, String[] targets, String listTypeName, String file, String srcUser, Object extra) {
    log(session.regID, "copied " + listTypeName + " " + srcUser + "/" + file + " to " + String.join(", ", targets));
  }

  private static String kind(boolean isGroup) {
    return isGroup ? "group " : "user ";
  }

  /** The target's row, column by column (empty when there is none). */
  private Properties readRow() throws SQLException {
    Properties row = new Properties();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from "
        + IMEnvBase.getEnv(m_isGroup ? "GROUPSTBL" : "ACCESSTBL") + " where ID=?")) {
      // In the table's ID, spaces of the target are underscores.
      ps.setString(1, m_target.replace(' ', '_'));
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData();
        if (rs.next())
          for (int i = 1; i <= md.getColumnCount(); i++)
            if (rs.getString(i) != null)
              row.setProperty(md.getColumnName(i), rs.getString(i));
      }
    }
    return row;
  }

  /**
   * Appends to the file. Synchronized keeps lines of concurrent actions in this process from
   * mixing.
   */
  private static synchronized void log(String admin, String what) {
    try (FileWriter out = new FileWriter(IMEnvBase.getEnv("LOG") + "/imadmin.log", true)) {
      out.write(Helper.getTimeDate() + " " + admin + ": " + what + "\n");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Logs (info) that the session's user did <tt>action</tt> (CREATE, DELETE) to a list file of <tt>user</tt>. */
  public static void logFileAction(IMSession session, String user, String listTypeName, String file, String action, Object extra) {
      // This goes to the info log, not to imadmin.log.
      Helper.INFOLOG("IMAdminLogger: " + (session == null ? null : session.regID) + " " + action + " " + listTypeName
          + " " + user + "/" + file + (extra == null ? "" : " " + extra));
  }

  /** Logs a RENAME of a list file to <tt>newName</tt>. */
  public static void logFileAction(IMSession session, String user, String listTypeName, String file, String action, Object extra, String newName) throws IOException {
      // Logged with "file -> newName" in place of the file.
      logFileAction(session, user, listTypeName, file + " -> " + newName, action, extra);
  }
}
