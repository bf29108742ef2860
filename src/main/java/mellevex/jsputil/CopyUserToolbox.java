package mellevex.jsputil;

import java.io.IOException;
import org.w3c.dom.Document;

/** Copies user settings and hands them on. */
public class CopyUserToolbox {

  /** Hands the file on to the other devices (DOTCOM_HOME/proliferate.sh -f, as GenericUserList.proliferateFile). */
  public static void proliferate(String path) throws IOException {
      mellevex.lists.GenericUserList.proliferateFile(path);
  }

  public static Document parsePrintLayouts(String xml, Object x) {
      throw new UnsupportedOperationException("part 05");
  }

  public static String printLayoutsDOM2Str(Document doc) {
      throw new UnsupportedOperationException("part 05");
  }
}
