package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/** An element of the config text tree that holds other elements. */
public class DCCompositeField extends DCField {

  /**
   * Sub-elements are written in the order they were added.
   */
  private final List<DCField> m_subFields = new ArrayList<DCField>();

  public DCCompositeField(String name) {
    super(name);
  }

  public void addSubField(DCField field) {
    m_subFields.add(field);
  }

  /**
   * Returns a new array each call. Adding to it does not change this element.
   */
  public DCField[] getSubFields() {
    return m_subFields.toArray(new DCField[0]);
  }

  public void write(Writer wr, int indent) throws IOException {
    indent(wr, indent);
    wr.write("<" + m_name + ">\n");
    for (DCField field : m_subFields)
      field.write(wr, indent + 1);
    indent(wr, indent);
    wr.write("</" + m_name + ">\n");
  }

  /** The first index at or after <tt>from</tt> that is not whitespace, or <tt>s.length</tt>. */
  static int skipWhiteSpaces(char[] s, int from) {
    while (from < s.length && Character.isWhitespace(s[from]))
      from++;
    return from;
  }

  /**
   * Reads the body that follows this element's name, up to its closing tag, and adds the
   * elements found. Returns the index after the closing tag; what follows it is not read.
   */
  int read(char[] s, int pos) throws DCException {
    int p = skipWhiteSpaces(s, pos);
    // The '>' ending the opening tag is skipped only when reading starts before it. Nested calls
    // start after it.
    if (p < s.length && s[p] == '>')
      p++;
    while (true) {
      p = skipWhiteSpaces(s, p);
      // Checking p + 1 makes s[p + 1] below safe to read.
      if (p + 1 >= s.length || s[p] != '<')
        throw new DCException("Unexpected text or end in <" + m_name + ">");
      int end = indexOf(s, '>', p);
      if (s[p + 1] == '/') {
        // The closing name is trimmed, so "</ A >" closes A.
        String closing = new String(s, p + 2, end - p - 2).trim();
        if (!m_name.equals(closing))
          throw new DCException("Found </" + closing + "> in <" + m_name + ">");
        return end + 1;
      }
      String name = new String(s, p + 1, end - p - 1).trim();
      int body = skipWhiteSpaces(s, end + 1);
      // The body is read as nested elements only when it starts with '<' not followed by '/'.
      // Anything else is text, so an empty <A></A> becomes a text element with value "".
      if (body + 1 < s.length && s[body] == '<' && s[body + 1] != '/') {
        DCCompositeField sub = new DCCompositeField(name);
        p = sub.read(s, end + 1);
        addSubField(sub);
      } else {
        String close = "</" + name + ">";
        // The text ends at the first matching closing tag. Whitespace inside the text is kept, not
        // trimmed.
        int stop = new String(s).indexOf(close, end + 1);
        if (stop < 0)
          throw new DCException("Missing " + close);
        addSubField(new DCSimpleField(name, DCSimpleField.unescape(new String(s, end + 1, stop - end - 1))));
        p = stop + close.length();
      }
    }
  }

  private int indexOf(char[] s, char c, int from) throws DCException {
    for (int i = from; i < s.length; i++)
      if (s[i] == c)
        return i;
    throw new DCException("Unexpected end in <" + m_name + ">");
  }
}
