package mellevex.jsputil;

import java.io.IOException;
import java.io.UncheckedIOException;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** Dotcom actions for pages. */
public class DotcomToolbox {

  /** Hands a config file on to the other devices through <tt>$DOTCOM_HOME/proliferate.sh -f</tt>. */
  public static void proliferateFile(String path) {
    String[] cmd = { IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh", "-f", path };
    String[] envp = { "HOME=" + IMEnvBase.getEnv("HOME") };
    int rc = Helper.runCommand(cmd, envp);
    if (rc != 0)
      throw new UncheckedIOException(new IOException("proliferate.sh -f " + path + " ended with " + rc));
  }
}
