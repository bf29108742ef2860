package mellevex.jsputil;

import java.io.IOException;

/** DICOM service helpers for pages. */
public class DicomSrvToolbox {

  public static String getCurrentDate() throws IOException {
      throw new UnsupportedOperationException("part 06");
  }
}
