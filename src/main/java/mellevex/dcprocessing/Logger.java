package mellevex.dcprocessing;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Appends time-stamped lines to one log file; one instance serves every thread. */
public class Logger {

  private final String m_fileName;

  public Logger(String fileName) {
    m_fileName = fileName;
  }

  /**
   * One line at a time, so lines of different threads never mix; the file is opened per line and
   * so can be moved between lines.
   */
  public synchronized void log(String line) {
    try (FileWriter out = new FileWriter(m_fileName, true)) {
      out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n");
    } catch (IOException e) {
      // When the file cannot be written, the line goes to stderr without its time stamp.
      System.err.println(line);
    }
  }
}
