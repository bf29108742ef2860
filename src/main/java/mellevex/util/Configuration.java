package mellevex.util;

import java.io.File;

/** A configuration that is loaded from a file and then processed. */
public interface Configuration {

  boolean load(File file);

  /**
   * Follows load of the same file.
   */
  void process(File file);
}
