package mellevex.util;

/** Splits a text at one separator character; empty tokens count, so line n stays token n. */
public class ValTokenizer {

  private final String m_text;
  private final char m_sep;
  private int m_pos = 0;

  public ValTokenizer(String text, char sep) {
    m_text = text == null ? "" : text;
    m_sep = sep;
  }

  public boolean hasMoreTokens() {
    // Uses <= so a trailing separator yields a final empty token: "a;" gives "a" and then "".
    // Empty text gives one empty token.
    return m_pos <= m_text.length();
  }

  /** The next token, possibly empty; null when none is left. */
  public String nextToken() {
    if (!hasMoreTokens())
      return null;
    int end = m_text.indexOf(m_sep, m_pos);
    if (end < 0)
      end = m_text.length();
    String token = m_text.substring(m_pos, end);
    // Moves past the separator. After the last token the position is length + 1, which ends the
    // tokens.
    m_pos = end + 1;
    return token;
  }

  /** The next non-empty token, skipping runs of the separator; null when none is left. */
  public String nextValidToken() {
    String token;
    while ((token = nextToken()) != null && token.isEmpty());
    return token;
  }
}
