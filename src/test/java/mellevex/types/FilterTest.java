/*
 * Checks how filter texts typed for a column become SQL, display text and in-memory matches.
 * select turns (column id, filter) pairs into a clause with IMType.createFilterClause for the
 * Dcfields table, and pids runs that clause against the sample studies P001 to P003. Each
 * assertion is therefore the comma-joined set of patient ids that a filter picks. The last test
 * covers per-user filter files, including a compound file that lists two others.
 */
package mellevex.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;

public class FilterTest {

  static Path home;

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("filter");
  }

  /** The patient ids of the sample studies that the filters (COLID, filter text, ...) select. */
  static String select(String... colidFilter) throws Exception {
    Properties filters = new Properties();
    for (int i = 0; i < colidFilter.length; i += 2)
      filters.setProperty(colidFilter[i], colidFilter[i + 1]);
    return pids(IMType.createFilterClause(filters, "Dcfields"));
  }

  static String pids(String clause) throws Exception {
    List<String> ids = new ArrayList<String>();
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("select PID from Dcstudy where PID <= 'P003' and MAINST >= 0" + clause + " order by PID")) {
      while (rs.next())
        ids.add(rs.getString(1));
    }
    return String.join(",", ids);
  }

  @Test
  public void filterTextsBecomeSQL() throws Exception {
    assertEquals("P001", select("PANM", "Doe^Jane"));
    // Semicolons separate alternatives, and * and ? are wildcards: Doe* and R?e* each pick one
    // patient.
    assertEquals("P001,P002", select("PANM", "Doe*;R?e*"));              // alternatives, wildcards
    assertEquals("P003", select("PANM", "!Doe*;Roe*"));                  // negation
    assertEquals("P003", select("PANM", "*_*"));                         // _ is no SQL wildcard here
    assertEquals("P002", select("PANM", "~hard"));                       // contains
    // A from..to range includes both ends; with no end, as below, it is open upward.
    assertEquals("P001,P002", select("SYDT", "20240301..20240331"));     // a range of dates
    assertEquals("P002,P003", select("SYDT", "20240311_120000.."));      // from a date and time on
    assertEquals("P002,P003", select("CMNT", "(empty)"));                // empty or missing
    assertEquals("P001,P003", select("MODY", "MR"));                     // one of several values
    assertEquals("P001,P003", select("MODY", "M*", "PSEX", "F"));
    assertEquals("P001,P002,P003", select("PANM", ""));                  // no filter
    // A filter holding a lone double quote gives no clause at all.
    assertEquals("", IMType.getTypeForColid("PANM").filterSQLClauseAND("PNAME", "a\"b"));
    Properties panm = new Properties();
    panm.setProperty("PANM", "Doe*");
    try {
      // The failure surfaces as a RuntimeException instead of a clause without the PANM condition,
      // which would select more.
      IMType.createFilterClause(panm, "Nofields");                     // the field lookup fails
      fail("the filter was dropped");
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void filtersAreShownAndMatched() throws Exception {
    IMType t = IMType.getTypeForColid("PANM");
    // displayFilter keeps plain alternatives as typed, wraps a negation as !(...) and shows
    // (empty) in italics.
    assertEquals("Doe*;Roe*", t.displayFilter("Doe*;Roe*"));
    assertEquals("!(Doe*)", t.displayFilter("!Doe*"));
    assertEquals("<i>empty</i>", t.displayFilter("(empty)"));
    // A {0} prefix shows as =( ... ) with the alternatives joined by OR.
    assertEquals("<b>=(</b>Doe<b> OR </b>Roe<b>)</b>", t.displayFilter("{0}Doe;Roe"));
    assertEquals("Mar 11,2024", IMType.getTypeForColid("PDOB").displayFilter("20240311"));
    // The long form escapes HTML.
    assertEquals("a&amp;b", t.displayFilterLong("a&b"));
    // With true, as in every call here, roe^richard still matches Roe* despite the case.
    assertTrue(t.isMatching("Doe*;Roe*", "roe^richard", true));
    assertFalse(t.isMatching("!Doe*", "Doe^Jane", true));
    assertTrue(t.isMatching("~hard", "Roe^Richard", true));
    // Double quotes make * literal: "a*b" matches only the text a*b, not axxb.
    assertTrue(t.isMatching("\"a*b\"", "a*b", true));
    assertFalse(t.isMatching("\"a*b\"", "axxb", true));
    // (empty) matches a null value, and an empty filter matches anything.
    assertTrue(t.isMatching("(empty)", null, true));
    assertTrue(t.isMatching("", "anything", true));
    // legacy filters with a negated alternative
    assertEquals("a; ! b", t.displayFilter("a;!b"));
    // A negated alternative matches any value other than b, so c passes.
    assertTrue(t.isMatching("a;!b", "c", true));
  }

  @Test
  public void listFilesGiveTheirFilters() throws Exception {
    // an old-style filter folder moves to the user's folder
    Files.createDirectories(home.resolve("data/filters/bob"));
    // The user's folder exists but holds no filters yet; getFilterDirectoryName moves the old
    // folder's ct.rec into data/users/<user>/filters and returns that path.
    Files.createDirectories(home.resolve("data/users/bob"));
    TestHome.write(home.resolve("data/filters/bob/ct.rec"), "qf_MODY=CT\nqf_PSEX=F\ncTitle=x\n");
    String dir = IMType.getFilterDirectoryName(0, "bob");
    assertEquals(home.resolve("data/users/bob/filters").toString(), dir);
    assertTrue(new File(dir, "ct.rec").exists());
    TestHome.write(home.resolve("data/users/bob/filters/mr.rec"), "qf_MODY=MR\n");
    // The Java \\n becomes a \n escape in the file, which Properties reads as a newline, so
    // cCompoundLists names two filter files, each as user/name.
    TestHome.write(home.resolve("data/users/bob/filters/both.rec"), "cCompoundLists=bob/ct\\nbob/mr\n");
    Properties[] both = IMType.getFilterProperties(dir + "/both.rec");
    assertEquals(2, both.length);
    // Each listed file gives one Properties: the qf_ prefix is dropped and cTitle is left out.
    assertEquals("{MODY=CT, PSEX=F}", new java.util.TreeMap<Object, Object>(both[0]).toString());
    // createFilterClause also takes the array; the two filters together pick P001 and P003.
    assertEquals("P001,P003", pids(IMType.createFilterClause(both, "Dcfields")));
  }
}
