package mellevex.dicom;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The collect log of a media session (collect.log): time-stamped lines, errors start with "E: ". */
public class Logger {

  private FileWriter m_out;

  public Logger() {
  }

  public synchronized void openlog(File f) throws IOException {
    // Opening a new log closes the previous one first.
    close();
    // Opened for appending, so reopening keeps the earlier lines.
    m_out = new FileWriter(f, true);
  }

  /** Writes the line; without an open log, or when writing fails, it goes to stderr. */
  public synchronized void log(String line) {
    String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n";
    try {
      // A failed write falls through to stderr and leaves the log open.
      if (m_out != null) {
        // Lines may stay buffered until flush or close.
        m_out.write(text);
        return;
      }
    } catch (IOException e) {
    }
    System.err.print(text);
  }

  public synchronized void flush() throws IOException {
    if (m_out != null)
      m_out.flush();
  }

  public synchronized void close() throws IOException {
    if (m_out != null)
      m_out.close();
    m_out = null;
  }
}
