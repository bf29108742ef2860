package mellevex.util;

import java.io.File;
import java.io.FileFilter;

/** Selects files by name; mode 2: the name ends with the pattern. */
public class FilterNames implements FileFilter {

  public FilterNames(String pattern, int mode) {
    throw new UnsupportedOperationException("part 04");
  }

  public boolean accept(File file) {
    throw new UnsupportedOperationException("part 04");
  }
}
