package mellevex.util;

/** A named logger with a facility; its lines go to the server log. Priorities are syslog levels (3 error, 7 debug). */
public class Syslog {

  private final String m_ident;

  public Syslog(String ident, int option, String facility) {
    m_ident = ident + (facility == null ? "" : "/" + facility);
  }

  public void syslog(int priority, String msg) {
    Helper.log(priority <= 3 ? "ERROR" : priority >= 7 ? "DEBUG" : "INFO", m_ident + ": " + msg);
  }

  public void debug(Object who, String msg) {
    syslog(7, (who == null ? "" : who + ": ") + msg);
  }
}
