package mellevex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;

/** Static helpers used all over the server. */
public class Helper {

  /**
   * Starts at 0, so the first getCounter call returns 1.
   */
  private static final AtomicLong s_counter = new AtomicLong();

  /** Appends a line to <tt>$LOG/mellevex.log</tt>. */
  static synchronized void log(String level, String msg) {
    // Synchronized, so lines from different threads do not mix.
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + msg + "\n";
    // The file is opened in append mode for every line; when it cannot be written, the line goes
    // to standard error instead.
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
    // Only object arrays; a primitive array prints as its type and hash.
    if (o instanceof Object[])
      return java.util.Arrays.deepToString((Object[]) o);
    return String.valueOf(o);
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
    // For example "/data/cases" gives "cases".
    return new File(dir).getName();
  }

  /** A process-wide number that grows with every call. */
  public static long getCounter() {
    // Unique within this process only; it starts again at 1 after a restart.
    return s_counter.incrementAndGet();
  }

  /** Runs the command with exactly the environment <tt>envp</tt>, waits for it and returns its exit code (-1 when it could not run). */
  public static int runCommand(String[] cmd, String[] envp) {
    try {
      // With envp given the child sees only those variables; with null it inherits ours. No shell
      // is involved.
      Process p = Runtime.getRuntime().exec(cmd, envp);
      // No input is given; closing stdin lets a command that reads it see end of file.
      p.getOutputStream().close();
      // Both outputs are discarded on background threads, so the child cannot stall on a full
      // pipe.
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
    // A daemon thread never keeps the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  /** Runs the command without a shell and waits for it; a failure to start gives exit code -1 and the reason as error text. */
  public static RunCommandResult runCommandEx(String[] cmd, String[] envp) {
    try {
      Process p = Runtime.getRuntime().exec(cmd, envp);
      p.getOutputStream().close();
      // Stderr is read in parallel while stdout is read below; reading them one after the other
      // can stall when the child fills the other pipe.
      java.util.concurrent.CompletableFuture<byte[]> err = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
        try (InputStream in = p.getErrorStream()) {
          return in.readAllBytes();
        } catch (IOException e) {
          return new byte[0];
        }
      });
      String out;
      try (InputStream in = p.getInputStream()) {
        // Decoded in the platform charset.
        out = new String(in.readAllBytes());
      }
      // waitFor runs only after stdout has reached end of file.
      return new RunCommandResult(p.waitFor(), out, new String(err.join()));
    } catch (IOException | InterruptedException e) {
      return new RunCommandResult(-1, "", String.join(" ", cmd) + ": " + e);
    }
  }

  /** Moves the file, replacing the target. */
  public static boolean renameTo(File from, File to) {
    try {
      // Failures are logged and reported as false instead of thrown.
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
      // Decoded in the platform charset.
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
    // A lock last touched more than 600000 ms (10 minutes) ago is removed first.
    if (f.exists() && System.currentTimeMillis() - f.lastModified() > STALE_LOCK_MSEC)
      f.delete();
    try {
      // createNewFile is atomic: of two callers only one gets true.
      return f.createNewFile();
    } catch (IOException e) {
      // An I/O failure, such as a missing folder, is thrown; false means only that someone else
      // holds the lock.
      throw new UncheckedIOException(e);
    }
  }

  public static void removeLockFile(String path) {
    if (path != null)
      new File(path).delete();
  }

  /** Deletes the directory and all in it; a missing directory is no error. */
  public static void removeDirectoryRecursively(String path) {
    // Null when the path is missing or not a directory.
    File[] files = new File(path).listFiles();
    if (files != null)
      for (File f : files) {
        // Symbolic links are deleted as links; the folders they point to are not entered.
        if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()))
          removeDirectoryRecursively(f.getPath());
        else
          f.delete();
      }
    // A failed delete is not reported.
    new File(path).delete();
  }

  /** Writes <tt>content</tt> to the file, creating missing folders. */
  public static void writeTextFile(String path, String content) {
    File file = new File(path);
    // A bare file name has no parent.
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();
    // Overwrites any old content, in the platform charset.
    try (FileWriter out = new FileWriter(file)) {
      out.write(content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The current call stack. */
  public static String getTrace() {
    return throwable2String(new Throwable("trace"));
  }

  /** Runs the command with the inherited environment; "" on success, else the error text. */
  public static String runCommand(String[] cmd) {
    RunCommandResult rc = runCommandEx(cmd, null);
    // Any nonzero exit code, including -1 for a command that did not start, gives error text.
    return rc.getExitCode() == 0 ? "" : rc.toString();
  }

  /** HTML-escapes the text; null gives "". */
  public static String htmlEncode(String s) {
    return htmlEncode(s, false, false);
  }

  /** With <tt>spaces</tt> set, spaces become non-breaking. */
  public static String htmlEncode(String s, boolean spaces) {
    return htmlEncode(s, spaces, false);
  }

  /** With <tt>newlines</tt> set, line breaks become &lt;BR&gt;. */
  public static String htmlEncode(String s, boolean spaces, boolean newlines) {
    if (s == null)
      return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        case ' ': sb.append(spaces ? "&nbsp;" : " "); break;
        // With newlines set, '\r' is dropped, so "\r\n" gives a single <BR>.
        case '\r': if (!newlines) sb.append(c); break;
        case '\n': sb.append(newlines ? "<BR>" : "\n"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Text safe for printing, for JavaScript strings and for the screen: HTML-escaped, on one line, no backslashes. */
  public static String encodeProcessable(String s) {
    // HTML-escaping comes first, so the "&#92;" added afterwards is not escaped again; "a\b" gives
    // "a&#92;b".
    return replace(htmlEncode(s).replaceAll("[\\r\\n\\t]", " "), "\\", "&#92;");
  }

  /** Replaces every occurrence of <tt>what</tt> literally; null stays null. */
  public static String replace(String s, String what, String with) {
    return s == null ? null : s.replace(what, with);
  }

  /** True when every character of <tt>s</tt> is in <tt>spec</tt>, where <tt>a..b</tt> is a range. */
  public static boolean containsOnly(String s, String spec) {
    // An empty s gives true; an empty spec gives false for any character.
    for (char c : s.toCharArray()) {
      boolean ok = false;
      for (int i = 0; i < spec.length() && !ok; i++) {
        // A range takes four characters, x..y; a '.' not in that shape is matched literally. For
        // example "a..z0..9_".
        if (i + 3 < spec.length() && spec.startsWith("..", i + 1)) {
          ok = c >= spec.charAt(i) && c <= spec.charAt(i + 3);
          // With the loop's i++ this steps past the whole range.
          i += 3;
        } else
          ok = c == spec.charAt(i);
      }
      if (!ok)
        return false;
    }
    return true;
  }

  /** The current date and time as yyyyMMddHHmmss. */
  public static String getTimeDate() {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
  }

  /** The stored value of field <tt>colid</tt> of the study. */
  public static String readValueFromDicom(String studyUID, String colid) throws SQLException {
    // Only the UID is bound; the column comes from the field manager and the table from STUDYTBL.
    PreparedStatement stmt = IMEnv.getDB().prepareStatement("select " + IMBaseFieldManager.staticGetDbName(colid)
        + " from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
    stmt.setString(1, studyUID);
    try (ResultSet rs = stmt.executeQuery()) {
      // Null when there is no row or the value is SQL NULL.
      return rs.next() ? rs.getString(1) : null;
    } finally {
      stmt.close();
    }
  }

  public static String[] sortCaseInSensitive(String[] values) {
    // Sorts in place and returns the same array.
    Arrays.sort(values, String.CASE_INSENSITIVE_ORDER);
    return values;
  }

  /** The one-way encoding of a password as stored in Access.PASSWD. */
  public static String encodePwd(String plain) throws NoSuchAlgorithmException {
    // The same plain text always gives the same 64 lower-case hex characters.
    byte[] d = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for (byte b : d)
      sb.append(String.format("%02x", b));
    return sb.toString();
  }

  public static boolean checkPwd(String plain, String stored) throws NoSuchAlgorithmException {
    // A null on either side gives false instead of an exception.
    return stored != null && plain != null && stored.equals(encodePwd(plain));
  }

  public static void copy(File from, File to) throws IOException {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** The parts of <tt>s</tt>, in order, as a mutable set. */
  public static Set<String> splitIntoSet(String s, String sep) {
    Set<String> set = new LinkedHashSet<String>();
    // The separator is matched literally, empty parts are dropped and repeats kept once: "a,,b,a"
    // with "," gives [a, b].
    if (s != null)
      for (String part : s.split(java.util.regex.Pattern.quote(sep)))
        if (part.length() > 0)
          set.add(part);
    return set;
  }

  public static String URLEncode(String s) {
    // Spaces become '+'.
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** The day as <tt>yyyyMMdd</tt>. */
  public static String calcDayStr(java.util.GregorianCalendar day) {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
    // Formats in the calendar's own time zone, not the default one.
    format.setTimeZone(day.getTimeZone());
    return format.format(day.getTime());
  }

  /** The day of the time as <tt>yyyyMMdd</tt>. */
  public static String longToDate(long millis) {
    // Uses the default time zone, as do the other long-to-text helpers.
    return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
  }

  /** The UTF-8 URL encoding of <tt>s</tt>: one word without whitespace or quotes. */
  public static String URLEncodeUTF8(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String URLDecodeUTF8(String s) {
    return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /** Logs the current call stack. */
  public static void debugTrace() {
    DEBUG(getTrace());
  }

  /** The JSP page in the current call stack (<tt>/cases/index.jsp</tt>), or "" outside a page. */
  public static String getCallerJsp() {
    // The innermost JSP frame comes first.
    for (StackTraceElement e : new Throwable().getStackTrace()) {
      String c = e.getClassName();
      if (c.endsWith("_jsp"))
        return c.replaceFirst("^org\\.apache\\.jsp", "").replace('.', '/').replaceFirst("_jsp$", ".jsp");
    }
    return "";
  }

  /** Runs the command with only HOME (the runtime home) in its environment and waits for it. */
  public static RunCommandResult runCommandEx(String[] cmd) {
    // No other variable is passed, PATH included.
    return runCommandEx(cmd, new String[] { "HOME=" + mellevex.imsession.IMEnvBase.getEnv("HOME") });
  }

  /** HHmmss of the moment. */
  public static String longToTime(long millis) {
    return new java.text.SimpleDateFormat("HHmmss").format(new java.util.Date(millis));
  }

  /** The moment as <tt>yyyyMMddHHmmss</tt>. */
  public static String longToDateTime(long millis) {
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
  }

  /** The moment as <tt>yyyy-MM-dd HH:mm:ss</tt>. */
  public static String longToDateTimeSeparated(long millis) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
  }

  /** The text escaped for a single-quoted MySQL literal. */
  public static String sqlEncode(String s) {
    // Backslashes are doubled first, so the backslash put before a quote is not doubled: O'Brien
    // gives O\'Brien.
    return s.replace("\\", "\\\\").replace("'", "\\'");
  }

  public static String URLDecode(String s) {
    return URLDecodeUTF8(s);
  }
}
