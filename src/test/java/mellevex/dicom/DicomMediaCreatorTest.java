package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.dicom.DicomMediaSession.IncludeReports;
import mellevex.dicom.DicomMediaSession.Status;
import mellevex.dicom.DicomMediaSession.StudySubSet;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

/** Media burning on the device hub1, which holds the files of 1.2.3.20, and its collecting for central over /rmi. */
public class DicomMediaCreatorTest {

  static HttpServer server;

  @BeforeClass
  public static void setUpClass() throws Exception {
    Path home = TestHome.use("media");
    TestHome.write(home.resolve("var/conf/serverid.cfg"), "SELF_SERVER_ID=hub1\n");
    Path prp = home.resolve("etc/setenv.prp");
    TestHome.write(prp, TestHome.read(prp).replace("TARGETTBL=Dctarget", "TARGETTBL=DctargetMedia"));
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext(RMISubstitute.PATH, exchange -> {
      exchange.sendResponseHeaders(200, 0);
      RMISubstitute.receive(exchange.getRequestBody(), exchange.getResponseBody());
      exchange.close();
    });
    server.start();
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS DctargetMedia LIKE Dctarget");
      st.execute("DELETE FROM DctargetMedia");
      st.execute("INSERT INTO DctargetMedia (ID, HOST, PROTOCOL, TYPE) VALUES ('hub1', 'localhost:" + server.getAddress().getPort() + "', 'http', 'P')");
    }
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    server.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetMedia");
    }
  }

  static File burn(TreeMap<String, StudySubSet> studies, String mediaType, boolean viewer) throws Exception {
    DicomMediaCreator creator = new DicomMediaCreator("doc", studies, mediaType, "Uncompressed", viewer, IncludeReports.AUTO);
    creator.start();
    File dir = DicomMediaSession.getSessionDir(creator.getId());
    for (int i = 0; i < 300 && !new File(dir, "cdimage.done").exists(); i++)
      Thread.sleep(100);
    return dir;
  }

  static String read(File dir, String name) {
    return Helper.readTextFile(new File(dir, name).getPath());
  }

  @Test
  public void burnsTheCheckedStudiesWithReportAndViewerToAZip() throws Exception {
    TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
    studies.put("1.2.3.20", new StudySubSet());
    studies.put("9.9.9", new StudySubSet());
    Vector<String> errors = new Vector<String>();
    DicomMediaCreator.check(studies, errors);
    assertEquals(Arrays.asList("Study 9.9.9 does not exist"), errors);

    File dir = burn(studies, "USB", true);
    assertEquals("DONE\n", read(dir, "cdimage.done"));
    assertEquals("DONE\n", read(dir, "collect.done"));
    assertTrue(read(dir, "info.txt").contains("Patient ID      : P020\nModality        : CT\\SR\n"));
    IMProperties params = new IMProperties();
    params.recRead(new File(dir, "sessionparams").getPath());
    assertEquals("1.2.3.20 zip 3 hub1", params.getProperty("Studies") + " " + params.getProperty("Extension") + " " + params.getProperty("ObjectCount") + " " + params.getProperty("Server"));
    try (ZipFile zip = new ZipFile(new File(dir, "media.zip"))) {
      for (String name : new String[] { "info.txt", "R0000001", "O0000002", "O0000003", "REPORT.PDF", "B0000001" })
        assertTrue(name, zip.getEntry(name.equals("info.txt") ? name : "studies/1.2.3.20/" + name) != null);
    }
    assertTrue(read(new File(dir, "studies/1.2.3.20"), "REPORT.PDF").contains("printed for doc"));
  }

  @Test
  public void aSubsetLeavesOutTheAttachmentsTheUserMayNotSeeAndGoesToTheBurner() throws Exception {
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("UPDATE Dcobject SET DOCTYPE='2' WHERE STYIUID='1.2.3.20' AND FNAME='ct2'");
      st.execute("UPDATE Doctype SET DOCTYPENOACCESS='admin, doc' WHERE DOCTYPEID='2'");
      TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
      studies.put("1.2.3.20", new StudySubSet(Arrays.asList("1.2.3.20.1"), Collections.<String>emptyList()));
      File dir = burn(studies, "CD", false);
      assertEquals("DONE\n", read(dir, "cdimage.done"));
      assertEquals(Arrays.asList("O0000001"), Arrays.asList(new File(dir, "studies/1.2.3.20").list()));
      assertTrue(read(dir, "collect.log").contains("User 'doc' has no access to document type 'Scanned document' (2)"));
      String id = read(dir, "session.log").replaceAll("(?s).*Media (\\d+) .*", "$1");
      assertTrue(new File(dir.getParentFile(), "burner/" + id + ".iso").isFile());
    } finally {
      try (Statement st = IMEnv.getDB().createStatement()) {
        st.execute("UPDATE Dcobject SET DOCTYPE=NULL WHERE STYIUID='1.2.3.20'");
        st.execute("UPDATE Doctype SET DOCTYPENOACCESS=NULL WHERE DOCTYPEID='2'");
      }
    }
  }

  @Test
  public void collectsForAnotherServerOverRmiAndReportsAFailedCollection() throws Exception {
    IMProperties props = new IMProperties();
    props.setProperty("Server", "central");
    props.setProperty("Compression", "Uncompressed");
    props.setProperty("User", "doc");
    TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
    studies.put("1.2.3.20", new StudySubSet());
    RemoteStudyCollector collector = new RemoteStudyCollector(null, "remote1", "hub1", studies, props, null);
    collector.start();
    collector.join();
    assertTrue(collector.getResult().getErrorMessage(), collector.getResult().isOK());
    File dir = DicomMediaSession.getSessionDir("remote1");
    assertEquals(Arrays.asList("O0000002", "O0000003", "R0000001"), Arrays.asList(new File(dir, "studies/1.2.3.20").list()).stream().sorted().toList());
    assertTrue(read(dir, "sessionparams").contains("Remote=true"));
    assertTrue(read(dir, "collect.log").contains("Collecting studies for central (using compression: AsIs)"));
    assertEquals(Status.COMPLETED, RMISubstitute.invokeThere(null, "hub1", DicomMediaCreator.class, "rmiGetCollectStatus", new Object[] { "remote1" }));
    assertEquals(Status.ERROR, RMISubstitute.invokeThere(null, "hub1", DicomMediaCreator.class, "rmiGetCollectStatus", new Object[] { "nosuch" }));

    studies.put("1.2.3.99", new StudySubSet());
    collector = new RemoteStudyCollector(null, "remote2", "hub1", studies, props, null);
    collector.start();
    collector.join();
    assertFalse(collector.getResult().isOK());
    assertEquals("E: hub1 reports ERROR", collector.getResult().getErrorMessage());
    assertTrue(read(DicomMediaSession.getSessionDir("remote2"), "collect.log").contains("E: 1.2.3.99 not found"));
  }
}
