package mellevex.jsputil;

import java.io.IOException;
import java.sql.SQLException;
import mellevex.exception.IMException;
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
}
