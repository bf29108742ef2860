package mellevex.util;

/** Splits a text on a separator that is not escaped by a backslash; the escapes stay in the tokens. */
public class IMStringTokenizer {

  private final String m_text;
  private final char m_sep;
  private int m_pos = 0;

  public IMStringTokenizer(String text, char sep) {
    m_text = text == null ? "" : text;
    m_sep = sep;
  }

  public boolean hasMoreTokens() {
    return m_pos < m_text.length();
  }

  public String nextToken() {
    int i = m_pos;
    while (i < m_text.length() && m_text.charAt(i) != m_sep)
      i += m_text.charAt(i) == '\\' ? 2 : 1;
    // A trailing backslash can step past the end.
    i = Math.min(i, m_text.length());
    String token = m_text.substring(m_pos, i);
    // Steps over the separator; a trailing separator gives no empty last token.
    m_pos = i + 1;
    return token;
  }
}
