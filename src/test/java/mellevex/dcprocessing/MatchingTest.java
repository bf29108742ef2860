/*
 * Tests Matching in both directions against the sample data of the matching test home.
 * getMatchingOrders turns an incoming study's properties into the UIDs of matching orders, and
 * getMatchingStudy turns a set of orders into one study UID. Each call names the Dcstudy table and
 * logs through the shared Syslog. The second test inserts a Dcstudy row of its own and deletes it
 * again in a finally block, so the sample table is unchanged afterwards.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Syslog;

/** Matching an incoming study to the sample orders, and orders to the sample studies (matching.cfg: PID,ACCNO). */
public class MatchingTest {

  /**
   * Created once in setUpClass, after the test home is chosen, and passed to every Matching call.
   */
  static Syslog log;
  static final String MWL_ORDER = "1.2.826.0.1.3680043.2.93.2.7";

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("matching");
    log = new Syslog("MatchingTest", 0, IMEnvBase.getEnv("LOG_FACILITY"));
  }

  /**
   * Builds Properties from alternating key and value arguments. For example, prp("PID", "P002")
   * gives the single entry PID=P002; an odd count throws on the last key.
   */
  static Properties prp(String... kv) {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  /**
   * Sorts in place and returns the same array, so results whose order is not fixed can be compared
   * with assertArrayEquals. A null result passes through unchanged.
   */
  static String[] sorted(String[] a) {
    if (a != null)
      Arrays.sort(a);
    return a;
  }

  @Test
  public void anIncomingStudyFindsItsOrders() {
    Matching m = new Matching();
    String[] group = { "1.2.3.100", "1.2.3.101" };
    // A match by study UID returns both orders of the group, in no fixed order, so the result is
    // sorted before comparing.
    assertArrayEquals(group, sorted(m.getMatchingOrders(prp("STYIUID", "1.2.3.50"), "Dcstudy", log)));
    assertArrayEquals(new String[] { MWL_ORDER },
        m.getMatchingOrders(prp("STYIUID", "1.2.826.0.1.3680043.2.93.3.7"), "Dcstudy", log));
    // A study whose UID matches nothing is still matched when PID and ACCNO agree together. A
    // different ACCNO, or no ACCNO at all, gives null.
    assertArrayEquals(group, sorted(m.getMatchingOrders(prp("STYIUID", "9.9", "PID", "P002", "ACCNO", "A1002"), "Dcstudy", log)));
    assertNull(m.getMatchingOrders(prp("STYIUID", "9.9", "PID", "P002", "ACCNO", "A1003"), "Dcstudy", log));
    assertNull(m.getMatchingOrders(prp("STYIUID", "9.9", "PID", "P002"), "Dcstudy", log));  // no complete rule
  }

  @Test
  public void ordersFindTheirStudy() throws Exception {
    Matching m = new Matching();
    Properties o100 = prp("STYIUID", "1.2.3.100", "PSTYIUID", "1.2.3.50", "PID", "P002", "ACCNO", "A1002");
    Properties o101 = prp("STYIUID", "1.2.3.101", "PSTYIUID", "1.2.3.50", "PID", "P002", "ACCNO", "A1002");
    // Two orders of one group, sharing PSTYIUID, PID and ACCNO, resolve to a single study UID.
    assertEquals("1.2.3.2", m.getMatchingStudy(new Properties[] { o100, o101 }, "Dcstudy", log));
    assertEquals("1.2.3.1", m.getMatchingStudy(new Properties[] { prp("PSTYIUID", "1.2.3.1") }, "Dcstudy", log));
    // Orders that disagree on PSTYIUID resolve to no study.
    assertNull(m.getMatchingStudy(new Properties[] { o100, prp("PSTYIUID", "1.2.3.51", "PID", "P002", "ACCNO", "A1002") },
        "Dcstudy", log));
    assertNull(m.getMatchingStudy(new Properties[] { prp("STYIUID", "1.2.3.102", "PID", "P009", "ACCNO", "A1009") },
        "Dcstudy", log));
    // an MWL order finds the study that the modality stored under the MWL root
    Properties mwl = prp("STYIUID", MWL_ORDER, "PID", "P003", "ACCNO", "A1099");
    // Before the insert, no Dcstudy row carries this study UID, so the MWL order finds nothing.
    assertNull(m.getMatchingStudy(new Properties[] { mwl }, "Dcstudy", log));
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("INSERT INTO Dcstudy (STYIUID, PID, MAINST) VALUES ('1.2.826.0.1.3680043.2.93.3.7', 'P003', 0)");
      try {
        assertEquals("1.2.826.0.1.3680043.2.93.3.7", m.getMatchingStudy(new Properties[] { mwl }, "Dcstudy", log));
      } finally {
        st.executeUpdate("DELETE FROM Dcstudy WHERE STYIUID='1.2.826.0.1.3680043.2.93.3.7'");
      }
    }
  }
}
