/*
 * Runs RemoteStudyCollector as device hub1, which collects studies for a media session of the
 * server central. An HTTP server from TestHome.rmiServer is registered as target hub1 on its local
 * port, and the /rmi calls go to it. A successful collection leaves the study's objects in the
 * session directory, together with session parameters and a collect log, and hub1 then reports the
 * collect status. A second collection that includes an unknown study fails and logs why.
 * setUpClass sets the server id and registers the target before any collector runs.
 */
package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.dicom.DicomMediaSession.Status;
import mellevex.dicom.DicomMediaSession.StudySubSet;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * The device hub1, which holds the files of 1.2.3.20, collecting them over /rmi for the DB-only central
 * that burns them. Burning itself starts only behind the licence check of cd/burncd.jsp (TabBeanTest).
 */
public class DicomMediaCreatorTest {

  /**
   * Shared with tearDownClass, which stops it before dropping the target table.
   */
  static HttpServer server;

  @BeforeClass
  public static void setUpClass() throws Exception {
    Path home = TestHome.use("media");
    TestHome.write(home.resolve("var/conf/serverid.cfg"), "SELF_SERVER_ID=hub1\n");
    server = TestHome.rmiServer(null);
    TestHome.targets("DctargetMedia", "hub1", "localhost:" + server.getAddress().getPort(), "http", "P");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    server.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetMedia");
    }
  }

  /**
   * Reads a text file by name from a session directory.
   */
  static String read(File dir, String name) {
    return Helper.readTextFile(new File(dir, name).getPath());
  }

  @Test
  public void collectsForAnotherServerOverRmiAndReportsAFailedCollection() throws Exception {
    IMProperties props = new IMProperties();
    // Uncompressed is requested here, yet the collect log checked below records AsIs.
    props.setProperty("Server", "central");
    props.setProperty("Compression", "Uncompressed");
    props.setProperty("User", "doc");
    TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
    // The study is given an empty StudySubSet, and the session directory then holds three object
    // files for it.
    studies.put("1.2.3.20", new StudySubSet());
    // start and join run the collector on its own thread and wait for it to finish before the
    // result is read.
    RemoteStudyCollector collector = new RemoteStudyCollector(null, "remote1", "hub1", studies, props, null);
    collector.start();
    collector.join();
    // The error message is the assertion text, so a failure shows the reported reason.
    assertTrue(collector.getResult().getErrorMessage(), collector.getResult().isOK());
    File dir = DicomMediaSession.getSessionDir("remote1");
    assertEquals(Arrays.asList("O0000002", "O0000003", "R0000001"), Arrays.asList(new File(dir, "studies/1.2.3.20").list()).stream().sorted().toList());
    assertTrue(read(dir, "sessionparams").contains("Remote=true"));
    assertTrue(read(dir, "collect.log").contains("Collecting studies for central (using compression: AsIs)"));
    // The status of session remote1 reads COMPLETED. A session name that is not known yields
    // ERROR, not an exception.
    assertEquals(Status.COMPLETED, RMISubstitute.invokeThere(null, "hub1", DicomMediaCreator.class, "rmiGetCollectStatus", new Object[] { "remote1" }));
    assertEquals(Status.ERROR, RMISubstitute.invokeThere(null, "hub1", DicomMediaCreator.class, "rmiGetCollectStatus", new Object[] { "nosuch" }));

    // The same map with an unknown study added makes the second session fail. The result names
    // only hub1, and the detail is in that session's collect.log.
    studies.put("1.2.3.99", new StudySubSet());
    collector = new RemoteStudyCollector(null, "remote2", "hub1", studies, props, null);
    collector.start();
    collector.join();
    assertFalse(collector.getResult().isOK());
    assertEquals("E: hub1 reports ERROR", collector.getResult().getErrorMessage());
    assertTrue(read(DicomMediaSession.getSessionDir("remote2"), "collect.log").contains("E: 1.2.3.99 not found"));
  }
}
