package mellevex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** A rec file whose values are lists of lines. */
public class IMMultiValProperties extends IMProperties {

  private static final long serialVersionUID = 1L;

  public boolean containsKey(String key) {
    return super.containsKey(key);
  }

  /** The lines of the value, or null when it is absent. */
  public String[] getPropertyArray(String key) {
    String v = getProperty(key);
    // split drops trailing empty lines: "a\n\n" gives [a], and "" gives [""].
    return v == null ? null : v.split("\n");
  }

  public void setPropertyArray(String key, String[] values) {
    setProperty(key, String.join("\n", values));
  }

  /** Writes the entries in the rec format. */
  public void recSave(OutputStream out) throws IOException {
    for (String key : stringPropertyNames())
      out.write((escape(key) + "=" + escape(getProperty(key)) + "\n").getBytes(StandardCharsets.UTF_8));
  }
}
