package mellevex.dotcom;

import java.io.IOException;
import java.io.Writer;

import mellevex.exception.IMException;

/** An entry of the device table of the Dotcom configuration. */
public abstract class Device extends DCSerializableObject {

  /**
   * Keys the device map: devices are stored under getId().
   */
  protected String m_id;

  public String getId() {
    return m_id;
  }

  /** Writes a line describing the device. */
  public abstract void print(Writer out) throws IOException, IMException;
}
