/*
 * Checks the IMType field types of the fieldtypes test home, looked up by their four-letter column
 * ids. The tests cover how stored values are shown, how HTML inputs are built and read back from a
 * request, how SQL update clauses and modify-file entries are written, the field configuration,
 * and the hub lists. Tests that read input build it with request, which also ties the request to a
 * new session. The others call the types directly with the shared default field manager FM.
 */
package mellevex.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.types.date.IMTypeDA;
import mellevex.types.enumeration.IMTypeEnum;

public class FieldTypesTest {

  static Path home;
  /**
   * Passed to the calls that write column names, where PANM becomes PNAME and SYDT becomes STYDATE
   * and STYTIME.
   */
  static final IMBaseFieldManager FM = IMBaseFieldManager.DEFAULTFIELDMANAGER;

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("fieldtypes");
  }

  /** A request with these parameters, made the current session's. */
  static HttpServletRequest request(String... nameValue) throws Exception {
    Map<String, String[]> params = new HashMap<String, String[]>();
    for (int i = 0; i < nameValue.length; i += 2)
      params.put(nameValue[i], new String[] { nameValue[i + 1] });
    HttpServletRequest req = TestHome.request(params);
    new IMSession(req);
    return req;
  }

  @Test
  public void showsStoredValues() throws Exception {
    // Stored dates are yyyymmdd, times hhmmss and date-times both joined by an underscore; all
    // three are shown in the Mar 11,2024 style.
    assertEquals("Mar 11,2024", IMType.getTypeForColid("PDOB").displayText("20240311"));
    assertEquals("09:30:15", IMType.getTypeForColid("SYTM").displayText("093015"));
    assertEquals("Mar 11,2024 09:30:15", IMType.getTypeForColid("SYDT").displayText("20240311_093015"));
    // display escapes HTML special characters in the stored value.
    assertEquals("a &lt;b&gt;", IMType.getTypeForColid("PANM").display("a <b>"));
    // long text of a study row becomes a link to the page that shows it whole
    String text = "Follow-up in three months; compare with the prior CT of the chest.";
    // A minimal Result: next reports no rows, SYUI answers the study uid used in the link and
    // every other column answers the long text.
    Result row = new Result() {
      { m_fieldManager = new IMFieldManager(); }
      public boolean next() { return false; }
      public String getValue(String colid) { return "SYUI".equals(colid) ? "1.2.3.1" : text; }
    };
    String link = IMType.getTypeForColid("CMNT").displayField(text, "CMNT", row, new Properties(), null);
    // The 66-character text is cut to its first 32 characters plus [...] and linked to
    // displayLongValue.jsp with the row's SYUI as cRowID and the column id as cField.
    assertTrue(link, link.startsWith("<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=1.2.3.1&cField=CMNT', 'Comments');\">Follow-up in three months; compa[...]</A>"));
    // A value short enough to show whole is returned unchanged, with no link.
    assertEquals("short", IMType.getTypeForColid("CMNT").displayField("short", "CMNT", row, new Properties(), null));
  }

  @Test
  public void buildsInputsAndReadsThemBack() throws Exception {
    // qe_ and qo_ give a new and an old value for each field, different for PANM and equal for
    // PAID; the date comes in three qi_ parts with an impossible month and day.
    HttpServletRequest req = request("qe_PANM", "Doe^John", "qo_PANM", "Doe^Jane", "qe_PAID", "P001", "qo_PAID", "P001",
        "qi_PDOB_yr", "1970", "qi_PDOB_mo", "13", "qi_PDOB_dy", "40");
    String html = IMType.getTypeForColid("PANM").inputField("PANM", "Doe^Jane", FM, new Properties(), false, null);
    assertTrue(html, html.contains("name=\"qe_PANM\"") && html.contains("value=\"Doe^Jane\"") && html.contains("maxlength=\"64\""));
    // convertInputField gives the qe_ value when it differs from qo_, and null when they match, as
    // for PAID.
    assertEquals("Doe^John", IMType.getTypeForColid("PANM").convertInputField(req, "PANM"));
    assertEquals(null, IMType.getTypeForColid("PAID").convertInputField(req, "PAID"));
    // This inputField overload takes the Properties before the field manager; a date gets one
    // input per part.
    String date = IMType.getTypeForColid("PDOB").inputField("PDOB", "19700215", new Properties(), FM, false, null);
    assertTrue(date, date.contains("qi_PDOB_yr") && date.contains("qi_PDOB_mo") && date.contains("qi_PDOB_dy"));
    try {
      IMType.getTypeForColid("PDOB").convertNewValue(req, "PDOB");
      fail("a bad date was taken");
    } catch (IMException e) {
      // Every bad part is reported, each on its own line, not only the first.
      assertEquals("Invalid month: 13\nInvalid day: 40\n", e.getMessage());
    }
    Properties parts = new Properties();
    parts.setProperty("yr", "1970");
    parts.setProperty("mo", "2");
    parts.setProperty("dy", "15");
    // Month 2 is padded to 02 and day 15 kept, giving 19700215.
    assertEquals("19700215", new IMTypeDA().convertInput(parts));
    // the plain text input through the short form
    assertTrue(IMType.getTypeForColid("PAID").inputField("PAID", "P001", FM, null).contains("name=\"qe_PAID\""));
  }

  @Test
  public void aTimeWithoutADateGoesToTheTimeColumn() throws Exception {
    HttpServletRequest req = request("qi_SYDT_t_hr", "09", "qi_SYDT_t_mi", "30", "qi_SYDT_t_sc", "00");
    // Only time parts are sent, so the date part of the value is empty.
    String value = IMType.getTypeForColid("SYDT").convertNewValue(req, "SYDT");
    // The clause still writes STYDATE, as an empty string, next to the time.
    assertEquals("STYDATE='',STYTIME='093000'", IMType.getTypeForColid("SYDT").createUpdateClause("SYDT", value, FM));
  }

  @Test
  public void buildsUpdateClausesAndModifyFileEntries() throws Exception {
    // A single quote is escaped with a backslash and the column id is written as its column, PANM
    // as PNAME.
    assertEquals("PNAME='O\\'Hara^Sean'", IMType.getTypeForColid("PANM").createUpdateClause("PANM", "O'Hara^Sean", FM));
    // A numeric column is written unquoted.
    assertEquals("N=12", IMType.getTypeForColid("N___").createUpdateClause("N___", "12", FM));
    // SYDT is split at the underscore into its date and time columns.
    assertEquals("STYDATE='20240311',STYTIME='093015'", IMType.getTypeForColid("SYDT").createUpdateClause("SYDT", "20240311_093015", FM));
    // A backslash in the value is doubled; this form starts with a comma and a space so clauses
    // can be chained.
    assertEquals(", PNAME='a\\\\b'", IMType.createSQLUpdateCommandFromColid("PANM", "a\\b"));
    // Each entry names the DICOM tag and VR; double quotes inside the value get a backslash.
    assertEquals("-t \"(0010,0010)\" -r PN -v \"Doe^\\\"J\\\"\"\n", IMType.getTypeForColid("PANM").createModFileEntry("PANM", "Doe^\"J\"", FM));
    String mod = IMType.getTypeForColid("SYDT").createModFileEntry("SYDT", "20240311_093015", FM);
    assertEquals("-t \"(0008,0020)\" -r DA -v \"20240311\"\n-t \"(0008,0030)\" -r TM -v \"093015\"\n", mod);
    // A long text goes to a file that the entry names with -b; the path is cut out between the
    // opening -b quote and the closing quote and newline, two characters from the end.
    String lt = IMType.getTypeForColid("CMNT").createModFileEntry("CMNT", "two\nlines", FM);
    String file = lt.substring(lt.indexOf("-b \"") + 4, lt.length() - 2);
    assertEquals("-t \"(0032,4000)\" -r LT -b \"" + file + "\"\n", lt);
    assertEquals("two\nlines", TestHome.read(java.nio.file.Paths.get(file)));
    // MHUB is written as a private element by its group,element pair; a null value gives -d
    // instead of -v.
    assertEquals("-p \"0009,1010\" -v \"hub1\"\n", IMType.getTypeForColid("MHUB").createCustomFieldModEntry("MHUB", "hub1", FM));
    assertEquals("-p \"0009,1010\" -d\n", IMType.getTypeForColid("MHUB").createCustomFieldModEntry("MHUB", null, FM));
  }

  @Test
  public void readsAndWritesTheFieldConfiguration() throws Exception {
    // PSEX and CHGD are off by the shipped defaults and PDOB because it is a date; PANM is on
    // until the setting below.
    assertFalse(IMType.isValueListCustomizable("PSEX"));     // shipped default
    assertFalse(IMType.isValueListCustomizable("CHGD"));
    assertFalse(IMType.isValueListCustomizable("PDOB"));     // a date
    assertTrue(IMType.isValueListCustomizable("PANM"));
    // Turns a default-on field off through the same setting that turns PSEX on below.
    IMType.setFieldConfProperty("PANM", "isValueListCustomizable", "false");
    assertFalse(IMType.isValueListCustomizable("PANM"));
    IMType.setFieldConfProperty("PSEX", "isValueListCustomizable", "true");
    assertTrue(IMType.isValueListCustomizable("PSEX"));      // the site file wins
    // An unset property gives the passed default, here x.
    assertEquals("x", IMType.getFieldConfProperty("PAID", "none", "x"));
  }

  @Test
  public void hubSelectsListTheHubsBelowThisServer() throws Exception {
    // Both lists hold this server's hubs; OHUB's blank choice is a single space, placed first.
    assertArrayEquals(new String[] { "hub1", "hub2" }, ((IMTypeEnum) IMType.getTypeForColid("MHUB")).enumValues());
    // central is DB-only: its origin hub may also be left blank
    assertArrayEquals(new String[] { " ", "hub1", "hub2" }, ((IMTypeEnum) IMType.getTypeForColid("OHUB")).enumValues());
    String html = IMType.getTypeForColid("MHUB").inputField("MHUB", "hub2", new Properties(), FM, false, null);
    // The chosen hub is marked SELECTED and also kept as the qo_MHUB value.
    assertTrue(html, html.contains("<OPTION VALUE='hub2' SELECTED>") && html.contains("name='qo_MHUB' value='hub2'"));
  }
}
