package mellevex.jsputil;

import java.io.IOException;
import java.sql.SQLException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/** Logs the changes that admins make to users, groups and lists. */
public class IMAdminLogger {

  public IMAdminLogger(String admin, String target, boolean isGroup) throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public IMAdminLogger(String admin, String target) throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public void setOldState() throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public void setNewState() throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public void writeLog() throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public static void logDeletion(IMSession session, String id, boolean isGroup) throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public static void logCopyAction(IMSession session, String[] targets, String listTypeName, String file, String srcUser, Object extra) {
      throw new UnsupportedOperationException("part 04");
  }

  /** Logs (info) that the session's user did <tt>action</tt> (CREATE, DELETE) to a list file of <tt>user</tt>. */
  public static void logFileAction(IMSession session, String user, String listTypeName, String file, String action, Object extra) {
      Helper.INFOLOG("IMAdminLogger: " + (session == null ? null : session.regID) + " " + action + " " + listTypeName
          + " " + user + "/" + file + (extra == null ? "" : " " + extra));
  }

  /** Logs a RENAME of a list file to <tt>newName</tt>. */
  public static void logFileAction(IMSession session, String user, String listTypeName, String file, String action, Object extra, String newName) throws IOException {
      logFileAction(session, user, listTypeName, file + " -> " + newName, action, extra);
  }
}
