/*
 * Loads process-wide settings once, when the class initializes: first setenv.prp under the user's
 * home directory, then ldap.cfg from the CONF directory if that file exists, whose keys override
 * earlier ones. Any load failure becomes a RuntimeException that aborts class initialization.
 * Initialization also installs a SIGUSR2 handler that does nothing, so the signal is absorbed
 * instead of getting its default action.
 */
package mellevex.imsession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class IMEnvBase {

  static Properties ENV = null;
  static {
    try {
      readENV();
    } catch (Throwable t) {
      if (t instanceof RuntimeException)
        throw (RuntimeException) t;
      else
        throw new RuntimeException(t);
    }
    // install a handler that ignores SIGUSR2
    Signal.handle(new Signal("USR2"), new SigUsr2Handler());
  }
  public static void readENV() throws IOException {
    ENV = new Properties();
    FileInputStream fis = new FileInputStream(System.getProperty("user.home") + "/etc/setenv.prp");   
    ENV.load(fis);
    fis.close();
    // now load ldap.cfg, if present
    File file = new File(ENV.getProperty("CONF") + "/ldap.cfg");
    if (file.exists()) {
      fis = new FileInputStream(file);
      ENV.load(fis);
      fis.close();
    }    
  }

  public static Properties getENV() {
    return ENV;
  }

  public static String getEnv(String key) { return ENV.getProperty(key); }

  static class SigUsr2Handler implements SignalHandler {
    public void handle(Signal signal) {
      ;
    }
  }

}
