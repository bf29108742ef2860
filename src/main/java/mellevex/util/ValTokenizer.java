package mellevex.util;

/** Splits a multi-value on a separator; empty values are tokens too, so "" and null give one empty token. */
public class ValTokenizer {

  private final String m_text;
  private final char m_sep;
  private int m_pos = 0;

  public ValTokenizer(String text, char sep) {
    m_text = text == null ? "" : text;
    m_sep = sep;
  }

  public boolean hasMoreTokens() {
    return m_pos <= m_text.length();
  }

  public String nextToken() {
    int end = m_text.indexOf(m_sep, m_pos);
    if (end < 0)
      end = m_text.length();
    String token = m_text.substring(m_pos, end);
    m_pos = end + 1;
    return token;
  }
}
