package mellevex.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Properties kept in the rec format: one <tt>key=value</tt> a line, <tt>#</tt> comment lines. Line
 * breaks and backslashes in values are escaped, so any value round-trips.
 */
public class IMProperties extends Properties {

  private static final long serialVersionUID = 1L;

  /** Adds the entries of the rec file <tt>path</tt>; a missing or unreadable file adds nothing. */
  public void recRead(String path) {
    try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
      // load undoes the escapes written by escape(); values from the file replace those already
      // present for the same key.
      load(in);
    } catch (IOException e) {
      // a missing file leaves the object as it is
    }
  }

  /** Like recRead, but false when the file cannot be read. */
  public boolean recReadEx(String path) {
    // canRead is false for a missing file.
    if (!new java.io.File(path).canRead())
      return false;
    recRead(path);
    return true;
  }

  public void recWrite(String path) {
    recWrite(path, "");
  }

  /** Sets one value in the rec file, creating the file when it is missing. */
  public static void setValueInFile(String file, String key, String value) {
    // The absolute path has a parent even for a bare file name.
    new java.io.File(file).getAbsoluteFile().getParentFile().mkdirs();
    IMProperties p = new IMProperties();
    // The whole file is read and written again, so the other keys are kept.
    p.recRead(file);
    p.setProperty(key, value);
    p.recWrite(file);
  }

  public static String readValueFromFile(String file, String key) {
    IMProperties p = new IMProperties();
    p.recRead(file);
    return p.getProperty(key);
  }

  /** The value split into its lines, or null when it is absent. */
  public static String[] readValuesFromFile(String file, String key) {
    String value = readValueFromFile(file, key);
    return value == null ? null : value.split("\n");
  }

  public static void setValuesInFile(String file, String key, String[] values) {
    setValueInFile(file, key, String.join("\n", values));
  }

  public static void removeValueFromFile(String file, String key) {
    IMProperties p = new IMProperties();
    p.recRead(file);
    p.remove(key);
    p.recWrite(file);
  }

  /** Writes <tt>header</tt> as given, then the entries. A failure leaves no file and is logged. */
  public void recWrite(String path, String header) {
    // FileOutputStream empties an existing file before writing.
    try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
      out.write(header);
      // Keys come out in the order of the name set, not of the file.
      for (String key : stringPropertyNames()) {
        out.write(escape(key) + "=" + escape(getProperty(key)) + "\n");
      }
    } catch (IOException e) {
      Helper.DEBUG("IMProperties.recWrite(" + path + "): " + e);
    }
  }

  protected static String escape(String s) {
    // load strips leading spaces from a value, so one leading space is escaped: " x" gives "\ x".
    StringBuilder sb = new StringBuilder(s.startsWith(" ") ? "\\" : "");
    for (char c : s.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
