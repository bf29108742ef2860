package mellevex.imtables;

import java.util.Properties;

/** Display properties of the worklist table. */
public class WorklistProperties extends Properties {

  private static final long serialVersionUID = 1L;

  public WorklistProperties() {
    throw new UnsupportedOperationException("part 06");
  }
}
