package mellevex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A DICOM dataset as herelo prints it with -e: one element a line, "(gggg,eeee) VR value".
 */
public class DicomItem {

  private final List<String> m_elements = new ArrayList<String>();

  public DicomItem(boolean b) {
  }

  /** Reads herelo's output to its end; false on a line that is not an element. */
  public boolean read(BufferedReader in) throws IOException {
    boolean ok = true;
    for (String line; (line = in.readLine()) != null;) {
      // A line such as "(0008,0060) CS CT": four hex digits each, two capital VR letters, then a
      // space.
      if (line.matches("\\([0-9A-Fa-f]{4},[0-9A-Fa-f]{4}\\) [A-Z]{2} .*"))
        m_elements.add(line);
      else if (!line.isEmpty())
        ok = false;
    }
    return ok;
  }

  public String toString() {
    return String.join("\n", m_elements);
  }
}
