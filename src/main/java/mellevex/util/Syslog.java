package mellevex.util;

import mellevex.imsession.IMEnvBase;

/** Syslog-style logging into the server log; priorities as in syslog (3 error, 6 info, 7 debug). */
public class Syslog {

  private final String m_ident;

  public Syslog(String ident, int option, String facility) {
    m_ident = ident;
  }

  /** True when the setting DEBUG_LOG is true. */
  public static boolean debugLogEnabled() {
    // Only the exact text "true" enables debug output; "TRUE" or an unset value does not.
    return "true".equals(IMEnvBase.getEnv("DEBUG_LOG"));
  }

  public void syslog(int priority, String msg) {
    // Lower numbers are more severe: 0 to 3 are logged as ERROR, 4 to 6 as INFO, and 7 and up as
    // DEBUG, the last only when DEBUG_LOG is true.
    if (priority <= 3)
      Helper.log("ERROR", m_ident + ": " + msg);
    else if (priority < 7)
      Helper.log("INFO", m_ident + ": " + msg);
    else if (debugLogEnabled())
      Helper.log("DEBUG", m_ident + ": " + msg);
  }

  public void debug(Object who, String msg) {
    // A non-null who is prefixed through its toString.
    syslog(7, (who == null ? "" : who + ": ") + msg);
  }

  /** Writes the line to the server log when DEBUG_LOG is true. */
  public static void debugLog(String msg) {
    if (debugLogEnabled())
      Helper.log("DEBUG", msg);
  }
}
