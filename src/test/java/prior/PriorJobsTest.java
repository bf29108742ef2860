package prior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantCheckbox;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.IMScriptContext.JobInfo;
import mellevex.taskd.TaskDaemon;
import mellevex.util.ReferenceCounter;

/**
 * This device (central) auto-retrieves the priors of 1.2.3.21 (patient P020, prior 1.2.3.20, owned by
 * hub1); hub1's /rmi is served in this JVM by the real receiving side.
 */
public class PriorJobsTest {

  static Path home;
  static HttpServer hub;
  /**
   * Filled by the server's handler thread while the tests read it, hence a synchronized Vector.
   */
  static Vector<String> calls = new Vector<String>();

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("priors");
    hub = TestHome.rmiServer(exchange -> calls.add(exchange.getRequestURI().toString()));
    // hub1 is registered in the DctargetPriors table at this server's port.
    TestHome.targets("DctargetPriors", "hub1", "localhost:" + hub.getAddress().getPort(), "http", "C");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    hub.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetPriors");
      st.execute("UPDATE Dcstudy SET RCVDATE=NULL, RCVTIME=NULL, MAINST=0 WHERE STYIUID LIKE '1.2.3.2%'");
    }
  }

  static File[] tasks() {
    // Sorted by name, and the first test takes indexes 0, 1 and 2 as the unage, QR and archive
    // tasks in that order.
    File[] f = home.resolve("var/tasks").toFile().listFiles(t -> t.getName().endsWith(".task"));
    Arrays.sort(f);
    return f;
  }

  @Test
  public void autoRetrieveUnagesTheNewestPriorHereAndOnTheDeviceHoldingIt() throws Exception {
    // Puts the prior's folder under data/slow/DATA; unaging it later moves it back to
    // data/studies.
    Path slow = home.resolve("data/slow/DATA/1.2.3.20");
    Files.createDirectories(slow.getParent());
    Files.move(home.resolve("data/studies/1.2.3.20"), slow);
    Path cfg = home.resolve("var/prior/priorretrieve.cfg");
    String shipped = TestHome.read(cfg);
    // With AutoRetrieveCount=3 three priors are handled below; the shipped text is written back at
    // the end of this test.
    TestHome.write(cfg, "AutoRetrieveCount=3\n");
    PriorToolbox.startAutoretrieving(new IMScriptContext(new JobInfo("test", "Storing")), "1.2.3.21", null);
    ReferenceCounter ref = new ReferenceCounter("STUDYDB", "1.2.3.21");
    // startAutoretrieving only marks the study with an autoretrieve reference; the work is done by
    // the queued task, which drops that reference when it runs.
    assertTrue(ref.load() && ref.containsReferrer("autoretrieve"));
    TaskDaemon.runQueue();  // AUTO_RETRIEVE: queues UNAGE_STUDY of the prior
    ref.load();
    assertFalse(ref.containsReferrer("autoretrieve"));
    assertTrue(TestHome.read(tasks()[0].toPath()).contains("COMMAND=prior.UnAgeStudy -s \"1.2.3.20\"\n"));
    // the prior that only the Q/R device pacs1 holds is retrieved from it
    assertTrue(TestHome.read(tasks()[1].toPath()).contains("COMMAND=dicom.QRRetrieve -s \"1.2.3.19\" -f \"pacs1\" -t \"SELF\""));
    assertTrue(PriorToolbox.isStagedQR("1.2.3.19"));
    // and the one that only the archive server hub1 holds from the archive
    assertTrue(TestHome.read(tasks()[2].toPath()).contains("COMMAND=archive.GetStudy -s \"1.2.3.17\" -d \"@hub1\"\n"));
    // The unage moves the folder back, stamps RCVDATE with today's date and then sends one request
    // to hub1.
    TaskDaemon.runQueue();  // UNAGE_STUDY here, then rmiScheduleUnAge on hub1
    assertTrue(new File(home.resolve("data/studies/1.2.3.20").toFile(), "ct1").isFile());
    assertFalse(Files.exists(slow));
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("SELECT RCVDATE FROM Dcstudy WHERE STYIUID='1.2.3.20'")) {
      rs.next();
      // The first 8 characters of the current date-time string are today's yyyymmdd.
      assertEquals(mellevex.util.Helper.longToDateTime(System.currentTimeMillis()).substring(0, 8), rs.getString(1));
    }
    assertEquals(1, calls.size());
    // hub1's side queued the unage with the calling device, which it then leaves out
    File[] queued = tasks();
    // Only the task queued by hub1's side remains; every task run above has left the queue.
    assertEquals(1, queued.length);
    assertTrue(TestHome.read(queued[0].toPath()).contains("COMMAND=prior.UnAgeStudy -s \"1.2.3.20\" -d \"central\"\n"));
    // Removed so the later tests count tasks without it.
    queued[0].delete();
    TestHome.write(cfg, shipped);
  }

  @Test
  public void aStudyBelowTheOrderStatusOrNotStoredIsNotAutoRetrieved() throws Exception {
    // With a required order status of 1, a study whose MAINST is 0 is not retrieved until MAINST
    // reaches 1, and an unknown uid gives NOT_IN_DB; tearDownClass resets MAINST.
    TestHome.write(home.resolve("var/conf/priororder.cfg"), "RetrievePriorOrderStatus=1\n");
    try (Statement st = IMEnv.getDB().createStatement()) {
      assertEquals(PriorToolbox.AutoRetrieveStatus.NO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("1.2.3.20"));
      st.execute("UPDATE Dcstudy SET MAINST=1 WHERE STYIUID='1.2.3.20'");
      assertEquals(PriorToolbox.AutoRetrieveStatus.DO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("1.2.3.20"));
      assertEquals(PriorToolbox.AutoRetrieveStatus.NOT_IN_DB, PriorToolbox.checkStudyStatus("9.9.9"));
    } finally {
      Files.delete(home.resolve("var/conf/priororder.cfg"));
    }
  }

  @Test
  public void aPriorStagedFromTheQRDeviceIsRequestedAgainOnlyByAnAdministrator() throws Exception {
    ReferenceCounter.addReference("STUDYDIR", "1.2.3.18", "qr_pacs1_get");
    IMScriptContext ctx = new IMScriptContext(new JobInfo("doc", "Retrieving priors"));
    int before = tasks().length;
    // Both calls return true, but only the session with A as its third argument queues a new task;
    // with V the count stays the same.
    assertTrue(PriorToolbox.startRetrieveFromQR("pacs1", "1.2.3.18", new IMSession("doc", null, "V"), ctx));
    assertEquals(before, tasks().length);
    assertTrue(PriorToolbox.startRetrieveFromQR("pacs1", "1.2.3.18", new IMSession("admin", null, "A"), ctx));
    assertEquals(before + 1, tasks().length);
    for (File t : tasks())
      if (TestHome.read(t.toPath()).contains("1.2.3.18"))
        t.delete();
  }

  @Test
  public void thePatientFolderAndThePriorListShowTheStudiesOfThePatient() throws Exception {
    IMSession session = new IMSession("doc", null, "V");
    PatientFolderDataSource pf = new PatientFolderDataSource("1.2.3.20", session, false);
    assertEquals(4, pf.getRepeatCount(null));
    assertEquals("1.2.3.21", pf.getValue("SYUI"));
    // getBaseValue reads the study the folder was opened for, whose modalities are CT and SR
    // joined by a backslash, and the next line shows the current study does not move.
    assertEquals("CT\\SR", pf.getBaseValue("MODY"));
    assertEquals("1.2.3.21", pf.getValue("SYUI"));
    assertTrue(pf.isRelevant("1.2.3.21") && !pf.isRelevant("1.2.3.20"));
    pf.setToBase();
    // setToBase moves to the opened study, which is the second row.
    assertEquals(1, pf.getRepeatPointer(null));
    // a group member whose source study differs is a shortcut: itself alone
    assertEquals(1, new PatientFolderDataSource("1.2.3.21", session, false).getRepeatCount(null));

    RelevantResult res = PriorToolbox.getPriorResult(session, "1.2.3.20", null, 1, null, true);
    RelevantCheckbox local = new RelevantCheckbox(null, "cPrior", "SYUI", null, true, false);
    RelevantCheckbox remote = new RelevantCheckbox(null, "cPrior", "SYUI", null, false, true);
    assertTrue(res.next());
    // For this local row, a local checkbox gives a plain input holding the uid, while a
    // remote-only checkbox shows the cross image.
    assertEquals("<input type=\"checkbox\" name=\"cPrior\" value=\"1.2.3.21\">", local.getContent(session, res, null));
    assertTrue(remote.getContent(session, res, null).contains("cross.gif"));
    res = PriorToolbox.getPriorResult(session, "1.2.3.20", null, 0, null, false);
    // Skips forward to the first row from the QR device; its checkbox value is the device and then
    // the uid, and the archive row after it uses @hub1 the same way.
    while (res.next() && !"QR".equals(res.getRecordSource()))
      ;
    assertEquals("<input type=\"checkbox\" name=\"cPrior\" value=\"pacs1 1.2.3.19\">", remote.getContent(session, res, null));
    // then the archive server's
    assertTrue(res.next());
    assertEquals("ARCHIVE", res.getRecordSource());
    assertEquals("<input type=\"checkbox\" name=\"cPrior\" value=\"@hub1 1.2.3.17\">", remote.getContent(session, res, null));
  }
}
