package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import mellevex.imsession.IMEnvBase;

/** Static helpers used all over the server. */
public class Helper {

  private static final AtomicLong s_counter = new AtomicLong();

  /** Appends a line to <tt>$LOG/mellevex.log</tt>. */
  static synchronized void log(String level, String msg) {
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + msg + "\n";
    try (FileWriter out = new FileWriter(IMEnvBase.getEnv("LOG") + "/mellevex.log", true)) {
      out.write(line);
    } catch (IOException e) {
      System.err.print(line);
    }
  }

  public static void DEBUG(String msg) {
    log("DEBUG", msg);
  }

  public static void DEBUG(String where, String msg) {
    log("DEBUG", where + ": " + msg);
  }

  public static void ERRORLOG(String msg) {
    log("ERROR", msg);
  }

  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** Logs an exception that was caught and not handled otherwise. */
  public static void defaultCatch(Throwable t) {
    ERRORLOG(throwable2String(t));
  }

  /** The package of the task classes kept in the folder <tt>dir</tt> (for example CASES_HOME): its last path component. */
  public static String convertPathForJavaTask(String dir) {
    return new File(dir).getName();
  }

  /** A process-wide number that grows with every call. */
  public static long getCounter() {
    return s_counter.incrementAndGet();
  }

  /** Runs the command with exactly the environment <tt>envp</tt>, waits for it and returns its exit code (-1 when it could not run). */
  public static int runCommand(String[] cmd, String[] envp) {
    try {
      Process p = Runtime.getRuntime().exec(cmd, envp);
      p.getOutputStream().close();
      drain(p.getErrorStream());
      drain(p.getInputStream());
      return p.waitFor();
    } catch (IOException | InterruptedException e) {
      ERRORLOG("runCommand " + String.join(" ", cmd) + ": " + e);
      return -1;
    }
  }

  private static void drain(InputStream in) {
    Thread t = new Thread(() -> {
      try (in) {
        in.transferTo(java.io.OutputStream.nullOutputStream());
      } catch (IOException ignored) {
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /** Writes <tt>content</tt> to the file, creating missing folders. */
  public static void writeTextFile(String path, String content) {
    File file = new File(path);
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file)) {
      out.write(content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
