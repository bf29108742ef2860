package mellevex.filters;

import java.util.ArrayList;
import java.util.List;

import mellevex.exception.IMException;

/**
 * A filter text of a field, parsed. The syntax:
 * <pre>
 * filter := ['!'] ['{' strictness '}'] part (';' part)*
 * part   := '(empty)' | '""' | ['~'] value | value '..' value
 * </pre>
 * <tt>!</tt> negates the whole filter; <tt>{n}</tt> marks a search-style filter whose plain parts
 * match exactly (0), at the beginning (1) or anywhere (2); <tt>~</tt> means "contains"; in a value
 * <tt>*</tt> and <tt>?</tt> are wildcards, <tt>\</tt> escapes the next character and <tt>"..."</tt>
 * is literal text; <tt>a..b</tt> is a range, either bound may be left out. A part that starts with
 * <tt>!</tt>, an open quote or a trailing <tt>\</tt> is not this syntax.
 */
public class IMFilterString {

  private boolean m_negated;
  private int m_strictness;
  private IMFilterStringPart[] m_parts = new IMFilterStringPart[0];

  /** Parses the text; an empty text gives a filter that is not in use. */
  public void parseFilterString(String text) throws IMException {
    // Reset first, so a parse that throws leaves a filter that is not in use rather than the
    // previous one.
    m_parts = new IMFilterStringPart[0];
    m_negated = false;
    m_strictness = -1;
    if (text == null || text.trim().isEmpty())
      return;
    String s = text.trim();
    boolean negated = s.startsWith("!");
    if (negated)
      s = s.substring(1);
    int strictness = -1;
    if (isFilterSearchStyle(s)) {
      // The '!' is already gone, so the text starts with '{' and the digit is at index 1: "{1}abc"
      // gives 1 and leaves "abc".
      strictness = s.charAt(1) - '0';
      s = s.substring(3);
    }
    List<IMFilterStringPart> parts = new ArrayList<IMFilterStringPart>();
    // The check runs after splitting, so a '!' that is escaped or quoted is never a leading one,
    // while "a;!b" is refused.
    for (String raw : split(s)) {
      if (raw.startsWith("!"))
        throw new IMException("Negation inside a filter part: " + text);
      // Empty parts, as from "a;;b" or a trailing ';', are dropped.
      if (raw.length() > 0)
        parts.add(new IMFilterStringPart(raw, strictness));
    }
    // A text of nothing but separators, such as ";", is an error rather than a filter that is not
    // in use.
    if (parts.isEmpty())
      throw new IMException("No filter value: " + text);
    // The fields are set only after every part has parsed.
    m_negated = negated;
    m_strictness = strictness;
    m_parts = parts.toArray(m_parts);
  }

  /** The text split at each <tt>;</tt> that is neither escaped nor quoted. */
  private static List<String> split(String s) throws IMException {
    List<String> parts = new ArrayList<String>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\') {
        // A backslash skips the next character, so neither "\;" nor "\"" splits or toggles
        // quoting.
        if (++i == s.length())
          throw new IMException("Trailing backslash: " + s);
      } else if (c == '"')
        quoted = !quoted;
      else if (c == ';' && !quoted) {
        parts.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    if (quoted)
      throw new IMException("Open quote: " + s);
    // The last part is always added, even when it is empty; the caller drops empty parts.
    parts.add(s.substring(start).trim());
    return parts;
  }

  public boolean isInUse() {
    return m_parts.length > 0;
  }

  /** True for a search-style filter text, which starts with <tt>{n}</tt> (after an optional <tt>!</tt>). */
  public static boolean isFilterSearchStyle(String text) {
    return text != null && text.matches("(?s)!?\\{[0-9]\\}.*");
  }

  /** The strictness of a search-style filter; "contains" (2) for any other. */
  public int getStrictness() {
    // -1 means that no {n} was given.
    return m_strictness < 0 ? 2 : m_strictness;
  }

  public boolean isNegated() {
    return m_negated;
  }

  /** The alternatives. */
  public IMFilterStringPart[] getFilterStringParts() {
    return m_parts;
  }

  /**
   * <tt>" AND (...)"</tt> for the column (or the date and time columns <tt>"DATECOL,TIMECOL"</tt>),
   * or "" when the filter is not in use. In a string array column the values are separated by
   * <tt>\</tt> and a part matches any of them.
   */
  public String getSQLClause(String field, boolean stringArrayType) {
    if (!isInUse() || field == null)
      return "";
    StringBuilder sb = new StringBuilder();
    for (IMFilterStringPart part : m_parts) {
      // The parts are alternatives. With negation, a NULL column is counted as "", so that
      // NOT(...) still matches it instead of yielding NULL.
      sb.append(sb.length() == 0 ? "" : " OR ").append(part.getSQLCondition(field, stringArrayType, m_negated));
    }
    return " AND " + (m_negated ? "NOT " : "") + "(" + sb + ")";
  }

  /**
   * The value for a DICOM query: alternatives separated by <tt>\</tt>, wildcards, ranges as
   * <tt>a-b</tt>; "" when the filter is not in use or negated, which a query cannot express.
   */
  public String getQRClause(String field, boolean stringArrayType) {
    // A negated filter puts no restriction at all on a query.
    if (!isInUse() || m_negated)
      return "";
    StringBuilder sb = new StringBuilder();
    for (IMFilterStringPart part : m_parts)
      sb.append(sb.length() == 0 ? "" : "\\").append(part.getQRValue());
    return sb.toString();
  }
}
