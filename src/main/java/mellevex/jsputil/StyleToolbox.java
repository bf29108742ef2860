package mellevex.jsputil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** Style blocks of the pages: <tt>$MAIN_HOME/styles/&lt;part&gt;.html</tt>. */
public class StyleToolbox {

  /** The HTML style block <tt>part</tt> (for example <tt>tableStyles</tt>). */
  public static String getStylePart(IMSession s, String part) throws IOException {
    // The whole file is read as UTF-8. A missing part throws NoSuchFileException, which is an
    // IOException.
    return new String(Files.readAllBytes(Paths.get(IMEnvBase.getEnv("MAIN_HOME"), "styles", part + ".html")), StandardCharsets.UTF_8);
  }
}
