package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/** A leaf of the config text tree holding a text value; <tt>&amp;</tt>, <tt>&lt;</tt> and <tt>&gt;</tt> are escaped. */
public class DCSimpleField extends DCField {

  private final String m_value;

  public DCSimpleField(String name, String value) {
    super(name);
    m_value = value;
  }

  public String getValue() {
    return m_value;
  }

  public void write(Writer wr, int indent) throws IOException {
    indent(wr, indent);
    // '&' is escaped first, so the '&' in "&lt;" is not escaped again.
    wr.write("<" + m_name + ">"
        + m_value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        + "</" + m_name + ">\n");
  }

  static String unescape(String text) {
    // "&amp;" is undone last, so the text "&amp;lt;" gives "&lt;" and not "<".
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }
}
