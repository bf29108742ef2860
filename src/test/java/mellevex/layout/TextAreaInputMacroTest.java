/*
 * Checks the HTML that TextAreaInputMacro gives for study fields in editing and viewing mode. Each
 * case goes through html(), which builds a LayoutPart from properties and renders it against one
 * study from the layout test home's database. One test changes a study row first and restores it
 * afterwards.
 */
package mellevex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;

public class TextAreaInputMacroTest {

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("layout");
  }

  /**
   * props are name, value pairs set after the three fixed properties, so a pair can override them.
   * An odd count would index past the array's end.
   */
  static String html(String study, OperatingMode mode, String... props) throws Exception {
    Properties p = new Properties();
    p.setProperty("macro", "input.TextAreaInputMacro");
    p.setProperty("htmlfield", "CMNH");
    p.setProperty("checksumfield", "CMNS");
    for (int i = 0; i < props.length; i += 2)
      p.setProperty(props[i], props[i + 1]);
    return new LayoutPart(p).createMacro().getHtml("Label: ", mode, new DBLayoutDataSource(null, study), null);
  }

  @Test
  public void aStudyFieldIsEditedInATextAreaAndShownAsItsStoredHtml() throws Exception {
    String comment = "Follow-up in three months; compare with the prior CT of the chest.";
    // In editing mode the field [CMNT] gives a soft-wrapped text area named CMNT with the given
    // rows. The text area is followed by the script that registers the input.
    assertEquals("Label: <TEXTAREA wrap=soft name=\"CMNT\" id=\"CMNT\" spellcheck=true rows=4 cols=70 "
        + "onChange=\"doEditChange(this,self.document.saveForm.CMNTwc,self.document.saveForm.CMNTcc);\" "
        + "onKeyup=\"count(this,self.document.saveForm.CMNTwc,self.document.saveForm.CMNTcc);\">" + comment
        + "</textarea>\n<script language=javascript>registerInput(\"CMNT\",false);</script>",
        html("1.2.3.1", OperatingMode.EDITING, "field", "[CMNT]", "rows", "4"));
    // the checksum matches the comments: the stored HTML
    assertEquals("Label: <DIV class=\"rteIntDiv\"><b>Follow-up</b> in three months; compare with the prior CT of the chest.</DIV>",
        html("1.2.3.1", OperatingMode.VIEWING, "field", "CMNT"));
    // the checksum is not that of the patient name: its encoded text, preformatted in <pre>
    assertEquals("Label: <pre>Doe^Jane</pre>", html("1.2.3.1", OperatingMode.VIEWING, "field", "PANM", "ispreformatted", "true"));
  }

  @Test
  public void aRichValueShowsItsPlainTextOnceItsChecksumIsStale() throws Exception {
    // Stores a rich value together with a 32-digit checksum that does not match it.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("update Dcstudy set COMMENTS=?, COMMENTSCS=? where STYIUID='1.2.3.2'")) {
      ps.setString(1, "<rich><b>a &amp; b</b><br>c</rich>");
      ps.setString(2, "0123456789abcdef0123456789abcdef");
      ps.executeUpdate();
      // Viewing then drops the rich tags, keeps the &amp; entity and turns <br> into <BR>.
      assertEquals("Label: a &amp; b<BR>c", html("1.2.3.2", OperatingMode.VIEWING, "field", "CMNT"));
      // Preformatted editing wraps hard and, with no rows property given, uses 16 rows.
      assertTrue(html("1.2.3.2", OperatingMode.EDITING, "field", "CMNT", "ispreformatted", "true")
          .contains("<TEXTAREA wrap=hard name=\"CMNT\" id=\"CMNT\" spellcheck=true rows=16 cols=70 "));
      // Inside the text area the plain text has a newline where the value had <br>.
      assertTrue(html("1.2.3.2", OperatingMode.EDITING, "field", "CMNT").contains(">a &amp; b\nc</textarea>"));
    } finally {
      // Restores the row whatever happened, so other tests see the study as it was set up.
      IMEnv.getDB().createStatement().executeUpdate("update Dcstudy set COMMENTS=NULL, COMMENTSCS=NULL where STYIUID='1.2.3.2'");
    }
  }
}
