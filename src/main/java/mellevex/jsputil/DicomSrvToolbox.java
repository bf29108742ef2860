package mellevex.jsputil;

import java.io.IOException;

/** DICOM service helpers for pages. */
public class DicomSrvToolbox {

  /** The current date and time, readable: <tt>yyyy-MM-dd HH:mm:ss</tt>. */
  public static String getCurrentDate() throws IOException {
      return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
  }
}
