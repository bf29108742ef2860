package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a stream (a child process's stderr, say) to another on its own thread until it ends. */
public class StreamRedirecter extends Thread {

  private final InputStream m_in;
  private final OutputStream m_out;

  /** Copies to System.err. */
  public StreamRedirecter(InputStream in) {
    this(in, System.err);
  }

  public StreamRedirecter(InputStream in, OutputStream out) {
    m_in = in;
    m_out = out;
    // A daemon copier blocked on a stream that never ends does not keep the JVM alive.
    setDaemon(true);
  }

  public void run() {
    byte[] buf = new byte[4096];
    // Only the input is closed; the output (for example System.err) stays open.
    try (InputStream in = m_in) {
      for (int n; (n = in.read(buf)) >= 0;) {
        m_out.write(buf, 0, n);
        // Flushing after each chunk shows output as it arrives, not when the stream ends.
        m_out.flush();
      }
    } catch (IOException e) {
      Helper.DEBUG("StreamRedirecter", e.toString());
    }
  }
}
