package mellevex.jsputil;

import java.io.IOException;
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
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select t.HOST, t.PROTOCOL from "
        + IMEnvBase.getEnv("STUDYTBL") + " s join " + IMEnvBase.getEnv("TARGETTBL")
        + " t on s.MASTERHUB=t.ID where s.STYIUID=? and s.MASTERHUB<>?")) {
      ps.setString(1, uid);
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
    return LocalIp.isLocal(host.replaceFirst(":\\d+$", ""));
  }
}
