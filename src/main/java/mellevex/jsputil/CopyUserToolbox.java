package mellevex.jsputil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mellevex.util.Helper;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Copies user settings and hands them on. */
public class CopyUserToolbox {

  /** Hands the file on to the other devices (DOTCOM_HOME/proliferate.sh -f, as GenericUserList.proliferateFile). */
  public static void proliferate(String path) throws IOException {
      mellevex.lists.GenericUserList.proliferateFile(path);
  }

  /** The print templates value of a viewer profile (<tt>&lt;PT v="1"&gt;&lt;t n="name"&gt;...&lt;/t&gt;...&lt;/PT&gt;</tt>) as a document; null for null or unparsable text. */
  public static Document parsePrintLayouts(String xml, Object x) {
    // Null gives null without logging. A parse error is logged and also gives null, so callers
    // cannot tell the two apart.
    if (xml == null)
      return null;
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      Helper.DEBUG("CopyUserToolbox", "unparsable print templates: " + e);
      return null;
    }
  }

  /** The document as one profile value: no XML declaration, no added line breaks. */
  public static String printLayoutsDOM2Str(Document doc) {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      // Without the declaration, the text can go back into the profile as one value.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(doc), new StreamResult(sw));
      return sw.toString();
    } catch (TransformerException e) {
      // A failing transform becomes unchecked, so callers need not declare it.
      throw new IllegalStateException(e);
    }
  }
}
