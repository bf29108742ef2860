package mellevex.jsputil;

import java.io.IOException;
import org.w3c.dom.Document;

/** Copies user settings and hands them on. */
public class CopyUserToolbox {

  public static void proliferate(String path) throws IOException {
      throw new UnsupportedOperationException("part 06");
  }

  public static Document parsePrintLayouts(String xml, Object x) {
      throw new UnsupportedOperationException("part 05");
  }

  public static String printLayoutsDOM2Str(Document doc) {
      throw new UnsupportedOperationException("part 05");
  }
}
