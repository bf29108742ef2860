package mellevex.jsputil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import mellevex.exception.IMException;

/** Tells addresses of this machine. */
public class LocalIp {

  /** True when <tt>ip</tt> (an address or host name) is a loopback address or one of this machine's. */
  public static boolean isLocal(String ip) throws SQLException, IOException, IMException {
    if (ip == null)
      return false;
    // A host name is resolved first, and a failed lookup throws UnknownHostException.
    InetAddress a = InetAddress.getByName(ip);
    return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
  }
}
