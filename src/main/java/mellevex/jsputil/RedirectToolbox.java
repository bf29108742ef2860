package mellevex.jsputil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** Redirects of study downloads to the closest server. */
public class RedirectToolbox {

  public static String getClosestRedirectHostForStudy(IMSession session, String uid) throws SQLException, IOException, IMException {
      throw new UnsupportedOperationException("part 06");
  }

  public static String getClosestRedirectForStudy(IMSession session, String uid) throws SQLException, IOException, IMException {
      throw new UnsupportedOperationException("part 06");
  }

  public static boolean isRedirectLocalByDefault(IMSession session, String host) throws SQLException, IOException, IMException {
      throw new UnsupportedOperationException("part 06");
  }

  /**
   * The address (<tt>protocol://host:port</tt>) of the device of the tree that sent the user to this
   * page (its HTTP referer names a host of the target table), put before tab links so that they lead
   * back there; "" for links of this server.
   */
  public static String getReferringHost(IMSession session) throws SQLException {
    String referer = session.request.getHeader("Referer");
    if (referer == null)
      return "";
    URL url;
    try {
      url = new URL(referer);
    } catch (MalformedURLException e) {
      return "";
    }
    String host = url.getProtocol() + "://" + url.getAuthority();
    if (host.equals(session.httpx_host))
      return "";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT ID FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE HOST=?")) {
      ps.setString(1, url.getAuthority());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? host : "";
      }
    }
  }
}
