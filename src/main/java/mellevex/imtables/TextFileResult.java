package mellevex.imtables;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

/**
 * The rows of a text file that a subclass writes in {@link #createTextFile()}:
 * <tt>$TMP/txt.&lt;id&gt;.content</tt>, one row a line, the URL-encoded values separated by single
 * spaces (several values of one field by <tt>;</tt>), in the order of the fields that
 * {@link #writeContentMeta()} writes to <tt>$TMP/txt.&lt;id&gt;.meta</tt>.
 */
public abstract class TextFileResult extends Result {

  /** The fields of the content file. */
  public static class MetaData {
    String[] m_fields = new String[0];

    public void setFields(String[] fields) {
      m_fields = fields;
    }

    public String[] getFields() {
      return m_fields;
    }
  }

  /**
   * Time plus counter keeps the files of results made in the same millisecond apart.
   */
  protected String m_resultID = System.currentTimeMillis() + "." + Helper.getCounter();
  protected MetaData m_metaData = new MetaData();
  private List<String[]> m_rows = new ArrayList<String[]>();
  private int m_row = -1;

  /** <tt>fields</tt> are the fields every row carries; the subclass calls {@link #objectInit()}. */
  public TextFileResult(FieldManager fm, TableParams tp, String[] fields) {
    super(fm, tp, fields);
    // Null keeps what the superclass set.
    if (fields != null)
      m_requiredFields = fields;
  }

  /** Writes the content file and its meta file; false on an error. */
  protected abstract boolean createTextFile();

  private String fileName(String ext) {
    return IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + "." + ext;
  }

  protected void writeContentMeta() {
    // Fields are joined by spaces, so a COLID must not contain one.
    Helper.writeTextFile(fileName("meta"), String.join(" ", m_metaData.getFields()) + "\n");
  }

  /** Creates the file and reads its rows back; no rows when it could not be made. */
  protected void objectInit() {
    // Running this again rebuilds the rows from a new file.
    m_rows.clear();
    m_row = -1;
    if (!createTextFile())
      return;
    try {
      // The field order read back from the meta file gives each value's column index.
      m_metaData.setFields(new String(Files.readAllBytes(Paths.get(fileName("meta"))), "UTF-8").trim().split(" "));
      for (String line : Files.readAllLines(Paths.get(fileName("content")), java.nio.charset.StandardCharsets.UTF_8))
        if (line.length() > 0)
          m_rows.add(line.split(" ", -1));
    } catch (IOException e) {
      DEBUG("reading " + fileName("content") + ": " + e);
      // A read error leaves no rows, not a partial set.
      m_rows.clear();
    }
  }

  protected boolean nextRow() {
    return ++m_row < m_rows.size();
  }

  public boolean next() {
    return nextRow();
  }

  public boolean reset() {
    m_row = -1;
    return true;
  }

  /** Removes the content and meta files. */
  public void close() {
    // Failed deletes are ignored.
    new java.io.File(fileName("content")).delete();
    new java.io.File(fileName("meta")).delete();
  }

  public int countAll() {
    return m_rows.size();
  }

  protected String[] getFieldValues(String colid) {
    String[] fields = m_metaData.getFields();
    for (int i = 0; i < fields.length; i++)
      if (fields[i].equals(colid) && m_row >= 0 && m_row < m_rows.size() && i < m_rows.get(m_row).length) {
        String[] vs = m_rows.get(m_row)[i].split(";", -1);
        for (int k = 0; k < vs.length; k++)
          vs[k] = URLDecoder.decode(vs[k], java.nio.charset.StandardCharsets.UTF_8);
        return vs;
      }
    return null;
  }

  protected String getFieldValue(String colid, String defValue) {
    String[] vs = getFieldValues(colid);
    // Rejoining with ";" loses that distinction.
    return vs == null ? defValue : String.join(";", vs);
  }
}
