package mellevex.dotcom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;

/** Calls between the devices of the Dotcom tree. */
public class Dotcom {

  /**
   * The page <tt>path</tt>?<tt>query</tt> of the device's web server (found as RMISubstitute finds it);
   * with a <tt>body</tt> it is posted, of <tt>contentType</tt>. Anything but HTTP 200 is an IMException.
   */
  public static String getHttpPage(String device, String path, String query, String body, String contentType)
      throws IOException, SQLException, IMException {
    // The query is appended as given, so the caller must URL-encode it.
    HttpURLConnection conn = (HttpURLConnection) RMISubstitute.getDeviceUrl(device,
        query == null ? path : path + "?" + query).openConnection();
    if (body != null) {
      conn.setDoOutput(true);
      // Plain UTF-8 text is the default when no type is given. The body is always sent as UTF-8.
      conn.setRequestProperty("Content-Type", contentType == null ? "text/plain; charset=UTF-8" : contentType);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Every status other than 200 throws before the body is read, including 204 and other 2xx
    // codes.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw new IMException("HTTP " + conn.getResponseCode() + " from " + device + " for " + path);
    try (InputStream in = conn.getInputStream()) {
      // The answer is always decoded as UTF-8, whatever charset the server names.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
