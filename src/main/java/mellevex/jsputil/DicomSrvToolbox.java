package mellevex.jsputil;

import java.io.IOException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** DICOM service helpers for pages. */
public class DicomSrvToolbox {

  /** The current date and time, readable: <tt>yyyy-MM-dd HH:mm:ss</tt>. */
  public static String getCurrentDate() throws IOException {
      // The time is in the server's default time zone. A new SimpleDateFormat is made per call
      // because instances are not thread-safe.
      return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
  }

  /** The edition of this server, <tt>ProductType</tt> of <tt>$CONF/self.rec</tt> ("" when unset). */
  public static String getShortProductType() {
    return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProductType", "");
  }

  /** True when this server is registered: <tt>Registered=true</tt> in <tt>$CONF/self.rec</tt>. */
  public static boolean isServerRegistered() {
    // Only the exact lower-case "true" counts; a missing key gives false.
    return "true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "Registered"));
  }

  /** The product type of the viewer put on media: this server's edition (getShortProductType). */
  public static String getProductTypePrefix() {
    return getShortProductType();
  }
}
