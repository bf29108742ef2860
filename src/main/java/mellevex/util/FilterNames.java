package mellevex.util;

import java.io.File;
import java.io.FileFilter;

/** Selects files by name; mode 2: the name ends with the pattern, else it starts with it. */
public class FilterNames implements FileFilter {

  private final String m_pattern;
  private final int m_mode;

  public FilterNames(String pattern, int mode) {
    m_pattern = pattern;
    m_mode = mode;
  }

  public boolean accept(File file) {
    // Any mode other than 2 means a prefix match.
    return m_mode == 2 ? file.getName().endsWith(m_pattern) : file.getName().startsWith(m_pattern);
  }
}
