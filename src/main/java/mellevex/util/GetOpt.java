package mellevex.util;

/**
 * Getopt-style option parser: in <tt>optstring</tt> a letter followed by ':' takes an argument,
 * given in the rest of the same element or as the next one. Options end at the first element that
 * does not start with '-', or after "--".
 */
public class GetOpt {

  private final String[] m_args;
  private final String m_optstring;
  private int m_index = 0;
  /**
   * Position inside the current element; 1 skips its leading '-'.
   */
  private int m_pos = 1;
  private String m_argument = null;
  private int m_error = 0;

  public GetOpt(String[] args, String optstring) {
    m_args = args;
    m_optstring = optstring;
  }

  /** The next option letter, "?" for an unknown option or a missing argument, null at the end of the options. */
  public String getNextOption() {
    m_argument = null;
    if (m_index >= m_args.length)
      return null;
    String arg = m_args[m_index];
    if (m_pos == 1) {
      // "--" is stepped over before the end of the options is reported.
      if ("--".equals(arg))
        m_index++;
      if ("--".equals(arg) || !arg.startsWith("-") || arg.length() < 2)
        return null;
    }
    char c = arg.charAt(m_pos++);
    // ':' is never an option letter, though it appears in optstring.
    int i = c == ':' ? -1 : m_optstring.indexOf(c);
    boolean takesArgument = i >= 0 && i + 1 < m_optstring.length() && m_optstring.charAt(i + 1) == ':';
    // The argument is the rest of this element ("-ofile") or else the whole next element ("-o
    // file").
    if (takesArgument && m_pos < arg.length())
      m_argument = arg.substring(m_pos);
    else if (takesArgument && m_index + 1 < m_args.length)
      m_argument = m_args[++m_index];
    // Move on after an argument or once the letters of this element are used up, so grouped flags
    // such as "-ab" are read one call at a time.
    if (takesArgument || m_pos >= arg.length()) {
      m_index++;
      m_pos = 1;
    }
    // The error flag is set here and never reset, so it also covers earlier calls.
    if (i < 0 || (takesArgument && m_argument == null)) {
      m_error = 1;
      return "?";
    }
    return String.valueOf(c);
  }

  /** The argument of the option just returned. */
  public String getArgument() {
    return m_argument;
  }

  /** 0 when all went well; 1 after an unknown option or a missing argument. */
  public int getError() {
    return m_error;
  }
}
