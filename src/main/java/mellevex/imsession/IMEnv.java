package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

/** The server environment: settings, config files and the database connection. */
public class IMEnv extends IMEnvBase {

  private static Connection s_db = null;

  public static void debugLog(String msg) {
    Helper.DEBUG(msg);
  }

  /** The value of <tt>key</tt> in the rec file <tt>file</tt>, or null when the file or the key is missing. */
  public static String getConfigProperty(String file, String key) {
    IMProperties props = new IMProperties();
    // A missing file leaves the properties empty, so the key reads as null.
    props.recRead(file);
    return props.getProperty(key);
  }

  public static String getConfigProperty(String file, String key, String dflt) {
    String value = getConfigProperty(file, key);
    return value == null ? dflt : value;
  }

  /** The entries of the rec file <tt>siteFile</tt> over those of <tt>defaultFile</tt>; missing files add nothing. */
  public static IMProperties getConfigProperties(String siteFile, String defaultFile) {
    IMProperties props = new IMProperties();
    // Order matters: the site file is read second, so its entries replace the defaults.
    props.recRead(defaultFile);
    props.recRead(siteFile);
    return props;
  }

  /** The one shared connection, in auto-commit mode; it is opened again when it was lost. */
  public static synchronized Connection getDB() throws SQLException {
    // isValid waits up to 5 seconds. A lost connection is replaced rather than repaired, and
    // synchronized keeps two threads from opening two connections.
    if (s_db == null || !s_db.isValid(5)) {
      s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
    }
    return s_db;
  }

  /** The company prefix (setting COMP_PREFIX), "" if none. */
  public static String getCompPrefix() {
    String prefix = getEnv("COMP_PREFIX");
    return prefix == null ? "" : prefix;
  }

  /** The suffix of the company's image and tab file names (setting COMP_TYPE_PREFIX), "" if none. */
  public static String getCompTypePrefix() {
    String prefix = getEnv("COMP_TYPE_PREFIX");
    return prefix == null ? "" : prefix;
  }
}
