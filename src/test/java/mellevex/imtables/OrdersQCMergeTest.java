/*
 * Builds the results of the orders page and the QC-merge page for user doc, from requests whose
 * parameters the table helper fills in, and reads their rows column by column. OrderResult lists
 * open orders grouped by study UID, for all groups or for a single group, with extra requested
 * fields placed in front. QCMergeResult runs in two modes: with false it lists due orders, and
 * with true it lists studies, each row carrying its sorted candidate studies.
 */
package mellevex.imtables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;

/** The orders page and the QC-merge page, their results built as the pages build them. */
public class OrdersQCMergeTest {

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("orders");
  }

  /** The table of a request with these parameters (cFields may repeat), signed in as doc. */
  static TableDescriptor table(IMSession[] session, boolean orders, String... params) throws Exception {
    Map<String, String[]> map = new HashMap<String, String[]>();
    for (int i = 0; i < params.length; i += 2) {
      String[] old = map.getOrDefault(params[i], new String[0]);
      String[] v = Arrays.copyOf(old, old.length + 1);
      v[old.length] = params[i + 1];
      map.put(params[i], v);
    }
    session[0] = new IMSession(TestHome.request(map));
    session[0].setRegID("doc");
    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(orders ? new OrderFieldManager() : new IMFieldManager());
    td.setTableParams(new WorklistTableParams(session[0], "doc", false, true));
    return td;
  }

  /**
   * Joins the chosen columns with '|' for each row; a null value shows as "null".
   */
  static List<String> rows(mellevex.tables.Result r, String... colids) {
    List<String> l = new ArrayList<String>();
    while (r.next()) {
      List<String> v = new ArrayList<String>();
      for (String c : colids)
        v.add(r.getValue(c));
      l.add(String.join("|", v));
    }
    return l;
  }

  @Test
  public void openOrdersAreListedByGroup() throws Exception {
    IMSession[] s = new IMSession[1];
    TableDescriptor td = table(s, true);
    OrderResult or = new OrderResult(td.getFieldManager(), td, new String[] { "PSYU", "PAID", "ONUM" });
    assertEquals(Arrays.asList("1.2.3.50|P002|2", "null|P009|1", "|P003|1"), rows(or, "PSYU", "PAID", "ONUM"));
    or.close();
    // one group, with a requested field whose value holds a space
    td = table(s, true, "cFields", "DSCR", "cFields", "PANM");
    or = new OrderResult(td.getFieldManager(), td, new String[] { "PSYU", "ONUM" }, "1.2.3.50");
    // The requested fields come first, followed by the base columns.
    assertArrayEquals(new String[] { "DSCR", "PANM", "PSYU", "ONUM" }, or.getFields(new String[] { "DSCR", "PANM" }));
    assertEquals(Arrays.asList("Hand left|Roe^Richard|2"), rows(or, "DSCR", "PANM", "ONUM"));
    or.close();
    // a group without orders gives no line, not a failed export
    or = new OrderResult(td.getFieldManager(), td, new String[] { "PSYU", "ONUM" }, "9.9.9");
    assertTrue(or.createTextFile());
    or.close();
  }

  @Test
  public void anUnknownExtraFieldGivesNoRows() throws Exception {
    IMSession[] s = new IMSession[1];
    TableDescriptor td = table(s, true);
    // Adds OPEN to the field list; with that field the result gives no rows at all.
    OrderResult or = new OrderResult(td.getFieldManager(), td, new String[] { "PSYU", "ONUM" }) {
      public String[] getFields(String[] requested) { return new String[] { "PSYU", "ONUM", "OPEN" }; }
    };
    assertEquals(0, rows(or, "PSYU").size());
  }

  /**
   * Sorts the candidate ids so the check does not depend on their order, and gives "null" when
   * there are none.
   */
  static String candidates(QCMergeResult qc) {
    String[] c = qc.getMatchingStudies();
    return c == null ? "null" : new java.util.TreeSet<String>(Arrays.asList(c)).toString();
  }

  @Test
  public void qcMergeListsDueOrdersAndStudiesWithCandidates() throws Exception {
    IMSession[] s = new IMSession[1];
    TableDescriptor td = table(s, false);
    QCMergeResult qc = new QCMergeResult(s[0], td, false);
    List<String> l = new ArrayList<String>();
    while (qc.next())  // the order without a due date is due; the one of 2099 is not
      l.add(qc.getValue("SYUI") + ":" + candidates(qc));
    qc.close();
    assertEquals(Arrays.asList("1.2.3.100:[1.2.3.2]", "1.2.3.101:[1.2.3.2]", "1.2.3.102:null"), l);
    // a field without a value is left out
    assertEquals("{ACCN=A1003, DATE=20240401_080000, PAID=P003}", new java.util.TreeMap<Object, Object>(
        qc.getStudyPrp("1.2.3.3", new String[] { "PAID", "DATE", "ACCN", "PDOB" })).toString());
    qc = new QCMergeResult(s[0], td, true);
    l.clear();
    while (qc.next())
      l.add(qc.getValue("SYUI") + ":" + candidates(qc));
    qc.close();
    assertEquals(Arrays.asList("1.2.3.1:[1.2.3.1]", "1.2.3.2:[1.2.3.2]", "1.2.3.20:[1.2.3.20, 1.2.3.21]",
        "1.2.3.21:[1.2.3.20, 1.2.3.21]", "1.2.3.3:[1.2.3.3]"), l);
  }
}
