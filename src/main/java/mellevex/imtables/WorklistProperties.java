package mellevex.imtables;

import java.util.Properties;

/** Display properties of the worklist table (none are set by default). */
public class WorklistProperties extends Properties {

  private static final long serialVersionUID = 1L;

  public WorklistProperties() {
  }
}
