package mellevex.jsputil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * Redirects of study downloads to the closest server: the study's master hub (MASTERHUB of the
 * study table) when that is another device, a neighbour in TARGETTBL.
 */
public class RedirectToolbox {

  /** {host, protocol} of the study's master hub, or null when it is this server or unknown. */
  private static String[] masterHub(String uid) throws SQLException {
    // The inner join drops hubs without a TARGETTBL row, and MASTERHUB<>self drops this server. So
    // null means the study is here, is unknown, or its hub is not in the target table.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select t.HOST, t.PROTOCOL from "
        + IMEnvBase.getEnv("STUDYTBL") + " s join " + IMEnvBase.getEnv("TARGETTBL")
        + " t on s.MASTERHUB=t.ID where s.STYIUID=? and s.MASTERHUB<>?")) {
      ps.setString(1, uid);
      // This server's id is bound as text against MASTERHUB.
      ps.setString(2, String.valueOf(DotcomConfig.selfId()));
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
      }
    }
  }

  /** The host (<tt>name[:port]</tt>) that holds the study, or null to load it here. */
  public static String getClosestRedirectHostForStudy(IMSession session, String uid) throws SQLException, IOException, IMException {
    String[] hub = masterHub(uid);
    return hub == null ? null : hub[0];
  }

  /** The base URL (<tt>protocol://host</tt>) of the server that holds the study, or null. */
  public static String getClosestRedirectForStudy(IMSession session, String uid) throws SQLException, IOException, IMException {
    String[] hub = masterHub(uid);
    return hub == null ? null : hub[1] + "://" + hub[0];
  }

  /** True when the redirect host runs on this machine. */
  public static boolean isRedirectLocalByDefault(IMSession session, String host) throws SQLException, IOException, IMException {
    // Only a trailing ":digits" port is cut off, so "hub:8443" becomes "hub".
    return LocalIp.isLocal(host.replaceFirst(":\\d+$", ""));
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
      // HOST must match host[:port] exactly. A referer with a port only matches a HOST that has
      // the same port.
      ps.setString(1, url.getAuthority());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? host : "";
      }
    }
  }
}
