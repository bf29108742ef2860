package mellevex.jsputil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.io.UncheckedIOException;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** Dotcom actions for pages. */
public class DotcomToolbox {

  /** Hands a config file on to the other devices through <tt>$DOTCOM_HOME/proliferate.sh -f</tt>. */
  public static void proliferateFile(String path) {
    String[] cmd = { IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh", "-f", path };
    // The script runs with only HOME in its environment.
    String[] envp = { "HOME=" + IMEnvBase.getEnv("HOME") };
    int rc = Helper.runCommand(cmd, envp);
    if (rc != 0)
      throw new UncheckedIOException(new IOException("proliferate.sh -f " + path + " ended with " + rc));
  }

  /**
   * Keeps a config file that another device handed on (proliferate.sh, page
   * <tt>/dotcom/receiveFile.jsp</tt>) in CONF, or with <tt>dir</tt> USERS_DATA a file of a user's folder
   * (<tt>name</tt> is then the path below USERS_DATA), and hands it on in turn while it is new here.
   */
  public static void receiveFile(String dir, String name, InputStream in) throws IOException {
    // getName keeps only the last path part, so a CONF file always lands directly in CONF.
    File file = new File(IMEnvBase.getEnv("CONF"), new File(name).getName());
    if ("USERS_DATA".equals(dir)) {
      File users = new File(IMEnvBase.getEnv("USERS_DATA")).getCanonicalFile();
      file = new File(users, name).getCanonicalFile();
      // Once ".." and links are resolved, the file must lie below USERS_DATA. The added separator
      // keeps out a sibling folder whose name starts the same.
      if (!file.getPath().startsWith(users.getPath() + File.separator))
        throw new IOException("not a file of a user's folder: " + name);
      file.getParentFile().mkdirs();
    }
    byte[] content = in.readAllBytes();
    // Unchanged content ends here without being handed on, so a file does not go round the devices
    // again.
    if (file.exists() && Arrays.equals(content, Files.readAllBytes(file.toPath())))
      return;
    // The content goes to a unique temporary file that is moved into place atomically, so readers
    // never see a half-written file.
    File tmp = new File(file.getPath() + ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
    Files.write(tmp.toPath(), content);
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    proliferateFile(file.getPath());
  }
}
