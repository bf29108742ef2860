/*
 * Calls from central to a device "peer" whose receiving end runs in this JVM on the server from
 * TestHome.rmiServer. It covers both ways of calling: a public static method named in the call,
 * which receives the RMIContext first, and an RmiExecutable item whose run method is executed
 * there. The tests check what the context carries at the far end, that the call runs in a system
 * session, that a failure there comes back as RMIException, and that an unknown device is refused
 * with IMException.
 */
package mellevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute.RMIContext;
import mellevex.http.rmi.RMIException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

/** Calls from this device (central) to a device "peer" whose receiving end runs in this JVM. */
public class RMISubstituteTest {

  static HttpServer server;

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("rmi");
    server = TestHome.rmiServer(null);
    // peer is registered in table DctargetRmi at the server's bound port; tearDownClass drops the
    // table.
    TestHome.targets("DctargetRmi", "peer", "localhost:" + server.getAddress().getPort(), "http", "X");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    server.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetRmi");
    }
  }

  /**
   * Plain string concatenation, so null arguments appear as "null" in the result.
   */
  public static String rmiDescribe(RMIContext ctx, String text, Vector<String> list) {
    return ctx.getCallerDevice() + ctx.getDevices() + text + list;
  }

  public static String rmiWho(RMIContext ctx) {
    return IMSession.getSession().getRegID();
  }

  public static Boolean rmiFail(RMIContext ctx) throws IMException {
    throw new IMException("broken");
  }

  /**
   * run answers the number of devices in the context it receives, which shows what the context
   * holds on the far side.
   */
  static class CountDevices implements RmiExecutable {
    private static final long serialVersionUID = 1L;

    public String getDevTypesToCall() {
      return "P";
    }

    public int run(RMIContext ctx) {
      return ctx.getDevices().size();
    }
  }

  @Test
  public void aMethodRunsThereWithTheSenderInItsContext() throws Exception {
    Object result = RMISubstitute.invokeThere(null, "peer", RMISubstituteTest.class, "rmiDescribe",
        new Object[] { "x", new Vector<String>(Arrays.asList("a", "b")) });
    // Both the caller and the device list name central, which the sending side added.
    assertEquals("central[central]x[a, b]", result);
    assertEquals("central[central]nullnull", RMISubstitute.invokeThere(null, "peer", RMISubstituteTest.class, "rmiDescribe",
        new Object[] { null, null }));
    // the call runs in a system session
    assertEquals("@system", RMISubstitute.invokeThere(null, "peer", RMISubstituteTest.class, "rmiWho", null));
  }

  @Test
  public void anItemRunsThereWithTheDevicesItPassed() throws Exception {
    RMIContext ctx = new RMIContext();
    ctx.getDevices().add("hub9");
    RMIContext decoded = RMIContext.decodeContext(RMIContext.encodeContext(ctx));
    // hub9 survives the encode and decode round trip, and the send adds central, so peer sees two
    // devices.
    assertEquals(Integer.valueOf(2), RMISubstitute.invokeThere(decoded, "peer", new CountDevices()));
  }

  @Test
  public void aFailureThereComesBackAsRMIException() throws Exception {
    try {
      RMISubstitute.invokeThere(new RMIContext(), "peer", RMISubstituteTest.class, "rmiFail", new Object[0]);
      fail();
    } catch (RMIException e) {
      // The exception names central as its source device and keeps the remote IMException as its
      // cause, with the message "broken".
      assertEquals("central", e.getSourceDevice());
      assertEquals("broken", e.getCause().getMessage());
    }
    try {
      // A device missing from the target table is refused with a plain IMException.
      RMISubstitute.invokeThere(null, "nowhere", RMISubstituteTest.class, "rmiFail", null);
      fail();
    } catch (IMException e) {
      assertEquals("Unknown device nowhere", e.getMessage());
    }
  }
}
