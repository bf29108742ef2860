package mellevex.taskd;

import java.util.Properties;

/** A task that sends something to another device, its peer. */
public abstract class IMNetScript extends IMScript {

  /** The id of the device the task sends to. */
  protected String getPeer(Properties props) {
    // Null here: no peer unless a subclass overrides this.
    return null;
  }
}
