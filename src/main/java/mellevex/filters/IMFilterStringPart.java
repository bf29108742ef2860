package mellevex.filters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One alternative of a filter ({@link IMFilterString}). It keeps its value in the legacy pattern
 * form: <tt>*</tt> and <tt>?</tt> are wildcards and <tt>\</tt> escapes the next character.
 */
public class IMFilterStringPart {

  /**
   * These characters get a backslash when they appear inside quotes.
   */
  private static final String SPECIALS = "*?;~!\\\"";

  private final String m_raw;
  private final boolean m_empty;
  private boolean m_contains;
  private String m_pattern;
  private String m_low, m_high;

  IMFilterStringPart(String raw, int strictness) {
    m_raw = raw;
    // Both "(empty)" and "" stand for a missing or empty value; such a part keeps neither a
    // pattern nor a range.
    m_empty = raw.equals("(empty)") || raw.equals("\"\"");
    if (m_empty)
      return;
    String s = raw;
    m_contains = s.startsWith("~");
    if (m_contains)
      s = s.substring(1);
    // The bounds of a range are kept plain, without escapes: "a..b" gives low "a" and high "b",
    // and "..b" gives low "".
    int range = findRange(s);
    if (range >= 0) {
      m_low = unEscape(legacifyBackslashes(s.substring(0, range)));
      m_high = unEscape(legacifyBackslashes(s.substring(range + 2)));
      return;
    }
    m_pattern = legacifyBackslashes(s);
    // Strictness applies only to plain values with no '~' and no wildcard. With 1, "abc" becomes
    // "abc*"; with 2 it means contains; with 0 or -1 it stays exact.
    if (!m_contains && !hasWildcard(m_pattern)) {
      if (strictness == 1)
        m_pattern += "*";
      else if (strictness == 2)
        m_contains = true;
    }
  }

  /** The position of an unquoted, unescaped <tt>..</tt>, or -1. */
  private static int findRange(String s) {
    boolean quoted = false;
    // The loop stops one character short of the end, because a match needs two characters.
    for (int i = 0; i < s.length() - 1; i++) {
      char c = s.charAt(i);
      // An escaped '.' cannot start a range: "a\..b" has none.
      if (c == '\\')
        i++;
      else if (c == '"')
        quoted = !quoted;
      else if (!quoted && c == '.' && s.charAt(i + 1) == '.')
        return i;
    }
    return -1;
  }

  private static boolean hasWildcard(String pattern) {
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // Escaped '*' and '?' are literal, so "a\*" has no wildcard.
      if (c == '\\')
        i++;
      else if (c == '*' || c == '?')
        return true;
    }
    return false;
  }

  /**
   * <tt>(false,false)</tt> the text as written ("" for an empty-value part); <tt>(true,false)</tt>
   * the plain value, "" for an empty-value part; <tt>(false,true)</tt> the legacy pattern.
   */
  public String getContent(boolean value, boolean legacy) {
    if (m_empty)
      return legacy ? "(empty)" : "";
    if (legacy)
      return m_pattern == null ? m_raw : (m_contains ? "~" : "") + m_pattern;
    if (value)
      return m_pattern == null ? m_raw : unEscape(m_pattern);
    return m_raw;
  }

  /** Turns quoted text into backslash escapes: <tt>"a*b"</tt> gives <tt>a\*b</tt>. */
  public static String legacifyBackslashes(String s) {
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // An existing escape is copied as it is. A lone trailing backslash falls through to the last
      // branch and is escaped when it is quoted. The quote marks themselves are dropped.
      if (c == '\\' && i + 1 < s.length())
        sb.append(c).append(s.charAt(++i));
      else if (c == '"')
        quoted = !quoted;
      else
        sb.append(quoted && SPECIALS.indexOf(c) >= 0 ? "\\" : "").append(c);
    }
    return sb.toString();
  }

  /** Replaces <tt>$TODAY</tt>, optionally <tt>$TODAY-n</tt> or <tt>$TODAY+n</tt> days, by that date as yyyymmdd. */
  public static String doSubstitution(String s) {
    Matcher m = Pattern.compile("\\$TODAY([-+][0-9]+)?").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // Every occurrence reads the clock anew, in the default time zone.
      Calendar cal = Calendar.getInstance();
      if (m.group(1) != null)
        cal.add(Calendar.DATE, Integer.parseInt(m.group(1).replace("+", "")));
      // The replacement contains only digits, so appendReplacement finds no '$' or '\' in it to
      // interpret.
      m.appendReplacement(sb, new SimpleDateFormat("yyyyMMdd").format(cal.getTime()));
    }
    return m.appendTail(sb).toString();
  }

  /** Removes the backslash escapes. */
  public static String unEscape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash followed by x gives x; a lone trailing backslash is kept.
      sb.append(c == '\\' && i + 1 < s.length() ? s.charAt(++i) : c);
    }
    return sb.toString();
  }

  private static String quote(String s) {
    // Example: it's becomes 'it\'s', and a backslash is doubled.
    return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  /** The LIKE pattern (escape character <tt>|</tt>) of the legacy pattern. */
  private String likePattern() {
    StringBuilder sb = new StringBuilder(m_contains ? "%" : "");
    // Substitution runs before the conversion, so $TODAY may appear inside a pattern.
    String p = doSubstitution(m_pattern);
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      boolean escaped = c == '\\' && i + 1 < p.length();
      if (escaped)
        c = p.charAt(++i);
      if (!escaped && c == '*')
        sb.append('%');
      else if (!escaped && c == '?')
        sb.append('_');
      else
        sb.append("%_|".indexOf(c) >= 0 ? "|" : "").append(c);
    }
    return sb.append(m_contains ? "%" : "").toString();
  }

  /**
   * The condition of this part for the column; <tt>"DATECOL,TIMECOL"</tt> compares
   * <tt>yyyymmdd_hhmmss</tt> values, or the date column alone for a value without a time. With
   * <tt>nullAsEmpty</tt> a missing value counts as "" (for negated filters).
   */
  String getSQLCondition(String field, boolean stringArrayType, boolean nullAsEmpty) {
    // This value is used only to see whether it holds '_', that is, a time part; for a range, both
    // bounds count.
    String value = m_empty ? "" : m_pattern != null ? m_pattern : m_low + m_high;
    String col = field;
    int comma = field.indexOf(',');
    // With "D,T", a value "yyyymmdd" compares only D, while "yyyymmdd_hhmmss" compares
    // CONCAT(D,'_',T).
    if (comma >= 0)
      col = value.indexOf('_') < 0 ? field.substring(0, comma)
          : "CONCAT(" + field.substring(0, comma) + ",'_'," + field.substring(comma + 1) + ")";
    // The empty-value test uses the bare column, before any IFNULL wrapping, so NULL is still
    // caught.
    if (m_empty)
      return "(" + col + " IS NULL OR " + col + "='')";
    if (nullAsEmpty)
      col = "IFNULL(" + col + ",'')";
    if (m_pattern == null) {
      String low = doSubstitution(m_low), high = doSubstitution(m_high);
      String cond = low.isEmpty() ? "" : col + ">=" + quote(low);
      if (!high.isEmpty())
        cond += (cond.isEmpty() ? "" : " AND ") + col + "<=" + quote(high);
      // A range whose bounds are both empty, "..", matches everything.
      return "(" + (cond.isEmpty() ? "TRUE" : cond) + ")";
    }
    if (stringArrayType) {
      String like = likePattern();
      // The elements of the column sit between backslashes, so wrapping both sides in '\' makes an
      // exact value match one whole element: "a" becomes "%\a\%".
      like = (m_contains ? "" : "%\\") + like + (m_contains ? "" : "\\%");
      return "CONCAT('\\\\'," + col + ",'\\\\') LIKE " + quote(like) + " ESCAPE '|'";
    }
    if (m_contains || hasWildcard(m_pattern))
      return col + " LIKE " + quote(likePattern()) + " ESCAPE '|'";
    // An exact match: the escapes are removed and no LIKE is used.
    return col + "=" + quote(unEscape(doSubstitution(m_pattern)));
  }

  /** The value of this part in a DICOM query. */
  String getQRValue() {
    if (m_empty)
      return "";
    if (m_pattern == null)
      return m_low + "-" + m_high;
    return (m_contains ? "*" : "") + doSubstitution(m_pattern) + (m_contains ? "*" : "");
  }
}
