/*
 * Tests StudyRemover on a device whose studies may belong to an owner device, with an in-JVM
 * HttpServer acting as the owner hub1. The deleteFromHub.jsp handler records the raw query. It
 * answers with the current reply header, plus a STUDY-NR line for each queried study that
 * StudyRemover itself rates DELETABLE_NONE. The /rmi handler records the deserialized call and
 * answers Boolean.TRUE. setUpClass registers the server as target hub1 and writes a store state
 * that names hub1 as owner of 1.2.3.21. tearDownClass stops the server and drops the target table.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

/**
 * The DB-only central asks the owner device of each study (its store state's OwnerDevice) which
 * studies may be deleted there; the owner's page answers like deleteFromHub.jsp on a hub.
 */
public class StudyRemoverHubTest {

  static HttpServer server;
  /**
   * Mutable so that a test can switch the owner to an error answer. Requests made later in the
   * same run get whatever value was set last.
   */
  static String reply = "#RESULT: OK\n";
  static String query, rmi;

  @BeforeClass
  public static void setUpClass() throws Exception {
    Path home = TestHome.use("studyremoverhub");
    // Port 0 lets the system choose a free port, which is read back when the target is registered.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/dotcom/deleteFromHub.jsp", exchange -> {
      query = exchange.getRequestURI().getRawQuery();
      StringBuilder answer = new StringBuilder(reply);
      // Only cStudy parameters are checked; substring(7) cuts off the "cStudy=" prefix.
      for (String param : query.split("&"))
        if (param.startsWith("cStudy=") && StudyRemover.isStudyRemovable(param.substring(7), false) == StudyRemover.DELETABLE_NONE)
          answer.append("STUDY-NR: ").append(param.substring(7)).append('\n');
      byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.createContext("/rmi", exchange -> {
      try {
        // The request body holds a serialized Object array. deepToString flattens the nested
        // arrays into one string for a single comparison.
        rmi = Arrays.deepToString((Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject());
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
      exchange.sendResponseHeaders(200, 0);
      new ObjectOutputStream(exchange.getResponseBody()).writeObject(Boolean.TRUE);
      exchange.close();
    });
    server.start();
    TestHome.targets("DctargetSr", "hub1", "localhost:" + server.getAddress().getPort(), "http", "C");
    TestHome.write(home.resolve("var/storestate/73/1.2.3.21/storestate.rec"), "OwnerDevice=hub1\nStageState=ArchiveFwd\n");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    server.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetSr");
    }
  }

  @Test
  public void theHubAsksTheOwnerOnceAndTakesWhatItListsOrRefusesABadReply() throws Exception {
    assertEquals(new TreeSet<String>(Arrays.asList("1.2.3.20")), StudyRemover.checkRemovable(new String[] { "1.2.3.20", "1.2.3.21", "1.2.3.3" }));
    assertEquals("cOper=Check&cStudy=1.2.3.20&cStudy=1.2.3.21", query);
    // Any reply header other than OK makes checkRemovable throw an IMException that names the hub.
    reply = "#RESULT: ERROR busy\n";
    try {
      StudyRemover.checkRemovable(new String[] { "1.2.3.20" });
      fail();
    } catch (IMException e) {
      assertEquals("Invalid response received from HUB: hub1", e.getMessage());
    }
  }

  @Test
  public void aRemoveRequestFromHub2GoesOnToTheOwnerHub1() throws Exception {
    // A remove request from hub2 for the study owned by hub1 goes out over /rmi as a call to
    // rmiRemoveFiles. The recorded call begins with central and a null, followed by the method
    // name and its arguments.
    assertTrue(StudyRemover.removeFiles(null, "1.2.3.21", "hub2", "doc", Arrays.asList("mr2")));
    assertEquals("[central, null, [mellevex.dcprocessing.StudyRemover, rmiRemoveFiles, [1.2.3.21, doc, [mr2], null]]]", rmi);
  }
}
