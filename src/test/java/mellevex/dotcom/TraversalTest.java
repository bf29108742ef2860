/*
 * Runs a PreValidateTraversal from central over its children hub1 and hub2, using two local HTTP
 * servers on free ports to answer the RMI path. Each fake hub reads the serialized call, checks
 * that it asks for rmiTraverse of the same traversal class, and replies with the text stored for
 * it in answers. The test checks that the children's answers are joined in hub order with
 * central's own line last, and that one child answering null makes the whole traversal return
 * null.
 */
package mellevex.dotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;

/** PreValidateTraversal from central down to its children hub1 and hub2, whose /rmi answers in this JVM. */
public class TraversalTest {

  /**
   * Index 0 serves hub1 and index 1 serves hub2; the test changes answers between traversals to
   * change what each hub replies.
   */
  static HttpServer[] hubs = new HttpServer[2];
  static String[] answers = new String[2];

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("traversal");
    for (int i = 0; i < 2; i++) {
      // An effectively final copy of the loop index, so the handler lambda can capture it.
      int n = i;
      hubs[i] = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      hubs[i].createContext(RMISubstitute.PATH, exchange -> {
        Object[] target;
        try {
          // Element 2 of the call array is the target; its element 1 is the method name and its
          // element 2 holds the arguments, whose first entry is the traversal's class name.
          target = (Object[]) ((Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject())[2];
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
        exchange.sendResponseHeaders(200, 0);
        try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
          // the child runs the same traversal, made by its name
          out.writeObject("rmiTraverse".equals(target[1]) && PreValidateTraversal.class.getName().equals(((Object[]) target[2])[0])
              ? answers[n] : "wrong call");
        }
      });
      hubs[i].start();
    }
    // Registers hub1 and hub2 in table DctargetTraversal at the ports the servers actually bound;
    // tearDownClass drops the table.
    TestHome.targets("DctargetTraversal", "hub1", "localhost:" + hubs[0].getAddress().getPort(), "http", "C", "hub2", "localhost:" + hubs[1].getAddress().getPort(), "http", "C");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    for (HttpServer hub : hubs)
      hub.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetTraversal");
    }
  }

  @Test
  public void theServerIdsOfTheTreeAreCollectedAndAFailedChildFailsTheWhole() throws Exception {
    answers[0] = "Serverid:hub1\nServerid:hub3\n";
    answers[1] = "Serverid:hub2\n";
    assertEquals("Serverid:hub1\nServerid:hub3\nServerid:hub2\nServerid:central\n", new PreValidateTraversal().traverse(null, false));
    // hub2 now replies null, and that one failed child fails the whole traversal.
    answers[1] = null;
    assertNull(new PreValidateTraversal().traverse(null, false));
  }
}
