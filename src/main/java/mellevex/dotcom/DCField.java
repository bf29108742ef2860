package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

/** A named element of the config text tree: <tt>&lt;Name&gt; ... &lt;/Name&gt;</tt>. */
public abstract class DCField {

  /**
   * Written into tags as is, without escaping. It must not hold '<' or '>'.
   */
  protected String m_name;

  protected DCField(String name) {
    m_name = name;
  }

  public String getName() {
    return m_name;
  }

  /** Writes the element as text, indented by <tt>indent</tt> levels. */
  public abstract void write(Writer wr, int indent) throws IOException;

  /**
   * Each level is two spaces, so level 3 gives six.
   */
  static void indent(Writer wr, int indent) throws IOException {
    for (int i = 0; i < indent; i++)
      wr.write("  ");
  }
}
