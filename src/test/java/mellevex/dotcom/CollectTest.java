/*
 * Tests central, the self device, rebuilding a missing configuration file by collecting from its
 * children. Two in-JVM HttpServers stand in for hub1 and hub2. Their collect.jsp records the query
 * and writes that hub's answer map with writeRemoteConfig, and their receiveFile.jsp records the
 * query and the body of each file sent to it. The first test keeps each hub's device from the
 * sample file as that hub's answer, deletes the file and calls getConfig. getConfig asks both
 * hubs, saves the merged file and hands it on to both. The second test removes hub2's answer and
 * checks that collect from hub1 fails.
 */
package mellevex.dotcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;

/**
 * The self device (central) collects the tree from its children hub1 and hub2, whose collect
 * pages run in this JVM and answer with writeRemoteConfig.
 */
public class CollectTest {

  static Path home;
  /**
   * Index n serves as hub n+1. A null answer makes the collect page write no device name and no
   * devices.
   */
  static HttpServer[] hubs = new HttpServer[2];
  static Map<String, Device>[] answers = new Map[2];
  /**
   * Vector because the handlers add entries on the server's threads while the test reads them.
   */
  static Vector<String> asked = new Vector<String>(), received = new Vector<String>();

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("collect");
    for (int i = 0; i < 2; i++) {
      // A final copy of the loop index, for use inside the lambdas.
      int n = i;
      hubs[i] = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      hubs[i].createContext("/dotcom/collect.jsp", exchange -> {
        asked.add(exchange.getRequestURI().getQuery());
        // A length of 0 means a chunked response, so the body can be written after the headers.
        exchange.sendResponseHeaders(200, 0);
        try (Writer out = new OutputStreamWriter(exchange.getResponseBody(), "UTF-8")) {
          DotcomDevice.writeRemoteConfig(out, answers[n] == null ? null : "hub" + (n + 1), answers[n]);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      hubs[i].createContext("/dotcom/receiveFile.jsp", exchange -> {
        received.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        // A length of -1 sends the headers with no body at all.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      });
      hubs[i].start();
    }
    TestHome.targets("DctargetCollect", "hub1", "localhost:" + hubs[0].getAddress().getPort(), "http", "C", "hub2", "localhost:" + hubs[1].getAddress().getPort(), "http", "C");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    for (HttpServer hub : hubs)
      hub.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetCollect");
    }
  }

  @Test
  public void aDeviceWithoutConfigurationCollectsItFromItsNeighbours() throws Exception {
    File file = new File(DotcomConfig.DOTCOM_CONFIG_FILE);
    DotcomConfig sample = new DotcomConfig();
    assertTrue(sample.loadConfig(file));
    // Each hub answers with only its own device from the sample, so central has to combine both
    // answers.
    answers[0] = Collections.singletonMap("hub1", sample.getDevice("hub1"));
    answers[1] = Collections.singletonMap("hub2", sample.getDevice("hub2"));
    assertTrue(file.delete());
    asked.clear();

    DotcomConfig config = DotcomConfig.getConfig();
    // Each child is asked once, and each request says that it comes from central.
    assertEquals(Arrays.asList("from=central", "from=central"), asked);
    assertTrue(file.exists());
    assertArrayEquals(new String[] { "hub1", "hub2" }, DotcomConfig.selfChildren());
    assertEquals("central", config.getDevice("hub2").getParent());
    assertEquals(Arrays.asList("PACS@hub1"), config.getQRDevices(true));
    // the saved file is handed on to both neighbours
    assertEquals(Collections.nCopies(2, "name=dotcom.jcfg " + TestHome.read(file.toPath())), received);
  }

  @Test
  public void anEmptyAnswerFailsTheCollect() throws Exception {
    // The request still goes out from central, but collect returns false.
    answers[1] = null;
    DotcomConfig config = new DotcomConfig();
    assertFalse(config.collect("hub1"));
    assertEquals("from=central", asked.lastElement());
  }
}
