package mellevex.jsputil;

import java.io.IOException;
import java.sql.SQLException;
import mellevex.exception.IMException;

/** Tells addresses of this machine. */
public class LocalIp {

  public static boolean isLocal(String ip) throws SQLException, IOException, IMException {
      throw new UnsupportedOperationException("part 06");
  }
}
