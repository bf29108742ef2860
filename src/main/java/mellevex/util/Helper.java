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

  public static void ERRORLOG(String where, String msg) {
    log("ERROR", where + ": " + msg);
  }

  public static void INFOLOG(String msg) {
    log("INFO", msg);
  }

  /** Text for the log: a stack trace for a throwable, the elements of an array or collection. */
  public static String toString(Object o) {
    if (o instanceof Throwable)
      return throwable2String((Throwable) o);
    if (o instanceof Object[])
      return java.util.Arrays.deepToString((Object[]) o);
    return String.valueOf(o);
  }

  /** Every literal occurrence of <tt>from</tt> replaced by <tt>to</tt>. */
  public static String replace(String s, String from, String to) {
    return s.replace(from, to);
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

  /** Runs the command without a shell and waits for it; a failure to start gives exit code -1 and the reason as error text. */
  public static RunCommandResult runCommandEx(String[] cmd, String[] envp) {
    try {
      Process p = Runtime.getRuntime().exec(cmd, envp);
      p.getOutputStream().close();
      java.util.concurrent.CompletableFuture<byte[]> err = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
        try (InputStream in = p.getErrorStream()) {
          return in.readAllBytes();
        } catch (IOException e) {
          return new byte[0];
        }
      });
      String out;
      try (InputStream in = p.getInputStream()) {
        out = new String(in.readAllBytes());
      }
      return new RunCommandResult(p.waitFor(), out, new String(err.join()));
    } catch (IOException | InterruptedException e) {
      return new RunCommandResult(-1, "", String.join(" ", cmd) + ": " + e);
    }
  }

  /** Moves the file, replacing the target. */
  public static boolean renameTo(File from, File to) {
    try {
      java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      ERRORLOG("renameTo " + from + " " + to + ": " + e);
      return false;
    }
  }

  /** The whole file, or null when it cannot be read. */
  public static String readTextFile(String path) {
    try {
      return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()));
    } catch (IOException e) {
      return null;
    }
  }

  /** A lock file older than this is left by a crashed holder and is taken over. */
  static final long STALE_LOCK_MSEC = 600000;

  /** Creates the lock file if it is absent; true when the caller now holds the lock. */
  public static boolean createLockFile(String path) {
    File f = new File(path);
    if (f.exists() && System.currentTimeMillis() - f.lastModified() > STALE_LOCK_MSEC)
      f.delete();
    try {
      return f.createNewFile();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void removeLockFile(String path) {
    if (path != null)
      new File(path).delete();
  }

  /** Deletes the directory and all in it; a missing directory is no error. */
  public static void removeDirectoryRecursively(String path) {
    File[] files = new File(path).listFiles();
    if (files != null)
      for (File f : files) {
        if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()))
          removeDirectoryRecursively(f.getPath());
        else
          f.delete();
      }
    new File(path).delete();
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
