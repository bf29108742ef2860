/*
 * Checks TabBean's page headers and licence checks for signed-in admin sessions in the "tabbean"
 * home, which starts with no licence file. Out, a JspWriter subclass, collects everything a page
 * writes, so the tests can check what was written or that nothing was. A licence failure must
 * raise IMLicenseException, write nothing and set the session's SIGNSTAT in Dcsession from Y to T.
 * The IM header with its style, the image URL lookup and the rules of hasRight all work without a
 * licence.
 */
package mellevex.http.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.exception.IMLicenseException;
import mellevex.http.WebAppListener;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

public class TabBeanTest {

  static Path home;

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("tabbean");
    // Runs the web application's start-up once, with no servlet context, before any session is
    // made.
    new WebAppListener().contextInitialized(null);
  }

  /** What a page writes. */
  static class Out extends JspWriter {
    final StringBuilder text = new StringBuilder();
    Out() { super(0, false); }
    public void write(char[] b, int off, int len) { text.append(b, off, len); }
    public void newLine() { text.append('\n'); }
    public void print(boolean x) { text.append(x); }
    public void print(char x) { text.append(x); }
    public void print(int x) { text.append(x); }
    public void print(long x) { text.append(x); }
    public void print(float x) { text.append(x); }
    public void print(double x) { text.append(x); }
    public void print(char[] x) { text.append(x); }
    public void print(String x) { text.append(x); }
    public void print(Object x) { text.append(x); }
    public void println() { newLine(); }
    public void println(boolean x) { print(x); newLine(); }
    public void println(char x) { print(x); newLine(); }
    public void println(int x) { print(x); newLine(); }
    public void println(long x) { print(x); newLine(); }
    public void println(float x) { print(x); newLine(); }
    public void println(double x) { print(x); newLine(); }
    public void println(char[] x) { print(x); newLine(); }
    public void println(String x) { print(x); newLine(); }
    public void println(Object x) { print(x); newLine(); }
    public void clear() {}
    public void clearBuffer() {}
    public void flush() {}
    public void close() {}
    public int getRemaining() { return 0; }
  }

  /** The signed-in session of a request for /main/tabs.jsp with these parameters. */
  static IMSession session(String... nameValue) throws Exception {
    Map<String, String[]> params = new HashMap<String, String[]>();
    // Arguments come in name, value pairs; an odd count runs past the end of the array.
    for (int i = 0; i < nameValue.length; i += 2)
      params.put(nameValue[i], new String[] { nameValue[i + 1] });
    IMSession s = new IMSession(TestHome.request(params, "getRequestURI", "/main/tabs.jsp"));
    s.login("admin", "admin", null);
    s.out = new Out();
    return s;
  }

  /**
   * Reads the SIGNSTAT of the session's Dcsession row, and expects that row to exist.
   */
  static String signStat(IMSession s) throws Exception {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select SIGNSTAT from Dcsession where SID=?")) {
      ps.setString(1, s._sid);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getString(1);
    }
  }

  interface Call { void run() throws Exception; }

  /**
   * Passes only when the call raises IMLicenseException with a message containing the given text;
   * an empty text matches any message.
   */
  static void assertRefused(String message, Call call) throws Exception {
    try {
      call.run();
      fail("not refused");
    } catch (IMLicenseException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void tabbedPagesAreRefusedWithoutALicence() throws Exception {
    IMSession s = session();
    assertEquals("Y", signStat(s));
    assertRefused("FileNotFoundException: License file not found.", () -> new TabBean().makeTabs(s, "/main/tabs.jsp", "IM"));
    // nothing of the page is written, and every signed-in session is set back to T
    assertEquals("", ((Out) s.out).text.toString());
    assertEquals("T", signStat(s));
    // No CT session variable is left behind by the refused page.
    assertNull(s.sessionVariables.getProperty("CT"));
    assertRefused("License file not found", () -> new TabBean().writeHeader(s, "IM"));
    assertRefused("License file not found", () -> TabBean.getLicenseList(s));
    assertRefused("License file not found", () -> new TabBean().hasLicense(s, "8"));
    // An empty licence id is granted even though no licence file exists.
    assertTrue(new TabBean().hasLicense(s, ""));
    assertEquals("", ((Out) s.out).text.toString());
  }

  @Test
  public void licenceFilesAreDecodedAndRefusedWithoutTheKey() throws Exception {
    IMSession s = session();
    Path ct = home.resolve("var/conf/.ct");
    // 85 characters fail the length check just as arbitrary text does.
    char[] a = new char[85];
    Arrays.fill(a, 'a');
    for (String text : new String[] { "not a licence", new String(a) }) {
      TestHome.write(ct, text);
      assertRefused("Illegal Length", () -> new TabBean().writeHeader(s, "IM", true));
    }
    // 86 characters of the alphabet, wrapped: the length is right, the key is not there
    TestHome.write(ct, new String(a, 0, 43) + "\n" + new String(a, 0, 40) + "+-Z\n");
    // This text passes the length check and is refused at the key instead.
    assertRefused("RSA modulus", () -> TabBean.checkLicense(s, true));
    // A two-byte file; the refusal may carry any message.
    Files.write(ct, new byte[] { 'a', (byte) 0xe9 });
    assertRefused("", () -> TabBean.checkLicense(s, false));
    assertEquals("T", signStat(s));
    // Removed, so the other tests again run with no licence file.
    Files.delete(ct);
  }

  @Test
  public void theImHeaderAndTheStyleNeedNoLicence() throws Exception {
    IMSession s = session();
    TabBean.writeIMHeader(s, "IM");
    TabBean.writeIMHeader(s, "IM");
    String text = ((Out) s.out).text.toString();
    // the style once per session, then the three images of the header each time
    assertEquals(text.indexOf("<STYLE"), text.lastIndexOf("<STYLE"));
    assertTrue(text, text.contains("<img src=\"/main/img/EditionBanner.Enterprise.png\" width=\"500\" height=\"50\">"));
    assertEquals(2, text.split("</TR></TABLE><BR>").length - 1);
    IMSession print = session("cPrintFriendly", "true");
    TabBean.writeIMHeader(print, "IM");
    // With cPrintFriendly set, the output ends with the style and the header is left out.
    assertTrue(((Out) print.out).text.toString().trim().endsWith("</STYLE>"));

    Files.createDirectories(home.resolve("data/main"));
    // With no file in data/main, the bundled image path under /main/img is returned.
    assertEquals("/main/img/IMLogo.png", TabBean.getImageURL("IMLogo"));
    Files.write(home.resolve("data/main/IMLogo.png"), new byte[0]);
    Files.write(home.resolve("data/main/MessageCenterIM.gif"), new byte[0]);
    // Once a file of that name exists in data/main, the URL points there and keeps the file's own
    // extension, for example .gif for MessageCenterIM.
    assertEquals("/main/data/IMLogo.png", TabBean.getImageURL("IMLogo"));
    assertEquals("/main/data/MessageCenterIM.gif", TabBean.getImageURL("MessageCenterIM"));
    // An image found in neither place gives an empty string.
    assertEquals("", TabBean.getImageURL("logoCD"));
  }

  @Test
  public void rightsAndLicenceRules() {
    // Licence ids are written between '#' marks, as the rules write them.
    List<String> licenses = Arrays.asList("#1#", "#8#", "#0#");
    // "#8#" needs licence 8, which is in the list, so it holds; "#2#" fails because licence 2 is
    // absent.
    assertTrue(TabBean.hasRight("#8#", "V", licenses));
    assertFalse(TabBean.hasRight("#2#", "V", licenses));
    // "#!n#" requires licence n to be absent: with 8 present, "#!8#A" fails even for right A,
    // while "#!2#AV" holds for V.
    assertFalse(TabBean.hasRight("#!8#A", "A", licenses));
    assertTrue(TabBean.hasRight("#!2#AV", "V", licenses));
    // A licence that is present is not enough when the rights letters after it, here A, do not
    // match.
    assertFalse(TabBean.hasRight("#8#A", "V", licenses));
    // "!A" holds for a user without right A and fails for one with A and V.
    assertTrue(TabBean.hasRight("!A", "V", licenses));
    assertFalse(TabBean.hasRight("!A", "AV", licenses));
    // "*" holds for empty rights and fails for rights X.
    assertTrue(TabBean.hasRight("*", "", licenses));
    assertFalse(TabBean.hasRight("*", "X", licenses));
    // A null rule always holds, but an empty rule fails for null rights.
    assertTrue(TabBean.hasRight(null, "V", licenses));
    assertTrue(TabBean.hasRight(null, null, licenses));
    assertFalse(TabBean.hasRight("", null, licenses));
    try {
      // A licence mark without its closing '#' raises a RuntimeException that names TabRights
      // parsing.
      TabBean.hasRight("#8", "V", licenses);
      fail("parsed");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("TabRights parsing error"));
    }
    // no licence was read: the flags keep all bits, so reversed flags read as disabled
    assertTrue(TabBean.hasLicense(TabBean.LICENSE_CD));
    assertFalse(TabBean.hasLicense(TabBean.LICENSE_REPORT));
    assertTrue(TabBean.isPageLicenseEnabled("/cd/burncd.jsp"));
    assertTrue(TabBean.isPageLicenseEnabled("/cases/index.jsp"));
    // hub1 of the sample tree archives
    assertTrue(TabBean.hasArchive());
  }
}
