package mellevex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Drains a stream on its own thread, here into the debug log. */
public class StreamRedirecter extends Thread {

  private final InputStream m_in;

  public StreamRedirecter(InputStream in) {
    m_in = in;
    setDaemon(true);
  }

  public void run() {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(m_in))) {
      for (String line; (line = r.readLine()) != null;)
        Helper.DEBUG(line);
    } catch (IOException e) {
      // the process is gone
    }
  }
}
