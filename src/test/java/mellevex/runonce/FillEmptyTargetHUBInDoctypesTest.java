/*
 * Runs the one-time update FillEmptyTargetHUBInDoctypes.main against the fillempty test home, then
 * checks the flag file it writes and the DOCTYPEHUBDEF column of the Doctype rows. Before each
 * test the flag is deleted and every hub is cleared, so each case starts from the same state. On
 * the home's own setup, doctypes 0 and 2 get hub1, doctype 1 stays empty, the flag reads OK, and a
 * second run changes nothing. A server whose ProcessMode is Process only writes NOTCWL, and with
 * no hub in the device config the update logs a message and writes no flag.
 */
package mellevex.runonce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;

public class FillEmptyTargetHUBInDoctypesTest {

  /**
   * Set once in setUpClass and shared by all tests; flag is the marker file whose text records how
   * the update ended.
   */
  static Path home;
  static Path flag;

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("fillempty");
    flag = home.resolve("data/update_flags/FillEmptyTargetHUBInDoctypes");
  }

  @Before
  public void setUp() throws Exception {
    Files.deleteIfExists(flag);
    // The tests share one database, so hubs filled by an earlier test would otherwise still be
    // there.
    IMEnv.getDB().createStatement().executeUpdate("update Doctype set DOCTYPEHUBDEF=NULL");
  }

  /**
   * Reads one doctype's hub; the row is expected to exist, and a NULL column comes back as null.
   */
  private String hubOf(String doctype) throws Exception {
    try (Statement st = IMEnv.getDB().createStatement();
         ResultSet rs = st.executeQuery("select DOCTYPEHUBDEF from Doctype where DOCTYPEID='" + doctype + "'")) {
      rs.next();
      return rs.getString(1);
    }
  }

  @Test
  public void dbOnlyServerGivesImageDoctypesTheFirstHubOnce() throws Exception {
    FillEmptyTargetHUBInDoctypes.main(new String[0]);
    assertEquals("OK", TestHome.read(flag));
    assertEquals("hub1", hubOf("0"));
    assertEquals("hub1", hubOf("2"));
    assertNull(hubOf("1"));

    // Clears the hubs again but keeps the OK flag, so the second main must skip the update and
    // leave doctype 0 empty.
    IMEnv.getDB().createStatement().executeUpdate("update Doctype set DOCTYPEHUBDEF=NULL");
    FillEmptyTargetHUBInDoctypes.main(new String[0]);
    assertNull("the flag makes it run once", hubOf("0"));
  }

  @Test
  public void serverThatIsNotDbOnlyOnlyWritesTheFlag() throws Exception {
    Path selfRec = home.resolve("var/conf/self.rec");
    String saved = TestHome.read(selfRec);
    try {
      // A self.rec holding only ProcessMode=Process makes this server not DB-only; the saved text
      // is written back in finally because the other tests read the same file.
      TestHome.write(selfRec, "ProcessMode=Process\n");
      FillEmptyTargetHUBInDoctypes.main(new String[0]);
      assertEquals("NOTCWL", TestHome.read(flag));
      assertNull(hubOf("0"));
    } finally {
      TestHome.write(selfRec, saved);
    }
  }

  @Test
  public void withNoHubItLogsAndWritesNoFlag() throws Exception {
    Path jcfg = home.resolve("var/conf/dotcom.jcfg");
    String saved = TestHome.read(jcfg);
    try {
      TestHome.write(jcfg, "<DotcomConfig><DeviceTable><DotcomDevice><Id>central</Id>"
          + "<Settings><ProcessMode>Database</ProcessMode></Settings></DotcomDevice></DeviceTable></DotcomConfig>");
      // Stamps the rewritten config 5 s in the future; the restore in finally stamps it 10 s
      // ahead, so each rewrite carries a later time than the one before it.
      jcfg.toFile().setLastModified(System.currentTimeMillis() + 5000);
      FillEmptyTargetHUBInDoctypes.main(new String[0]);
      // With no hub found nothing marks the update as done.
      assertFalse(Files.exists(flag));
      assertNull(hubOf("0"));
      assertTrue(TestHome.read(home.resolve("log/mellevex.log")).contains("no HUB is found"));
    } finally {
      TestHome.write(jcfg, saved);
      jcfg.toFile().setLastModified(System.currentTimeMillis() + 10000);
    }
  }
}
