package mellevex.tables;

import java.util.LinkedHashSet;
import java.util.Set;

import mellevex.util.Helper;

/**
 * The rows of a table page, read one after another. A subclass either overrides {@link #next()} and
 * {@link #getValue(String)}, or lets {@link #next()} start {@link #generateResult()} on first use and
 * step with {@link #nextRow()}.
 */
public abstract class Result {

  protected FieldManager m_fieldManager;
  protected TableParams m_tableParams;
  protected TableDescriptor m_tableDescriptor;
  protected String[] m_requiredFields = new String[0];
  private String[] m_idFields = new String[0];
  /**
   * Set before generateResult runs, so a failed generation is not tried again. Its return value is
   * ignored.
   */
  private boolean m_generated = false;

  protected Result() {
  }

  public Result(TableDescriptor td) {
    m_tableDescriptor = td;
    m_fieldManager = td.getFieldManager();
    m_tableParams = td.getTableParams();
  }

  public Result(FieldManager fm, TableParams tp, String[] idFields) {
    m_fieldManager = fm;
    m_tableParams = tp;
    // A null leaves the empty array, so getFields never loops over null.
    if (idFields != null)
      m_idFields = idFields;
  }

  /** Runs the query behind the rows; true on success. */
  public boolean generateResult() {
    return true;
  }

  protected boolean nextRow() {
    return false;
  }

  protected String getFieldValue(String colid, String defValue) {
    return defValue;
  }

  protected String[] getFieldValues(String colid) {
    String s = getFieldValue(colid, null);
    // Null stays null; any other value becomes a one-element array.
    return s == null ? null : new String[] { s };
  }

  /** Moves to the next row; false after the last. The first call generates the result. */
  public boolean next() {
    if (!m_generated) {
      m_generated = true;
      generateResult();
    }
    return nextRow();
  }

  /** The value of field <tt>colid</tt> in the current row. */
  public String getValue(String colid) {
    return getFieldValue(colid, null);
  }

  public FieldManager getFieldManager() {
    return m_fieldManager;
  }

  public TableDescriptor getDescriptor() {
    return m_tableDescriptor;
  }

  /** The number of rows of the whole result, not only of the page. */
  public int countAll() {
    // Subclasses that know their row count override this.
    throw new UnsupportedOperationException(getClass().getName() + " does not count its rows");
  }

  /** Starts reading again from the first row; false when it cannot. */
  public boolean reset() {
    return false;
  }

  public void close() {
  }

  /** The requested fields (null: none), then the required fields and the id fields, each once. */
  public String[] getFields(String[] requested) {
    // Duplicates are dropped and each field keeps its first place. Requested {A,B}, required {B,C}
    // and id {A} give A,B,C.
    Set<String> s = new LinkedHashSet<String>();
    if (requested != null)
      for (String f : requested)
        s.add(f);
    for (String f : m_requiredFields)
      s.add(f);
    for (String f : getIDFields())
      s.add(f);
    return s.toArray(new String[s.size()]);
  }

  /** The fields that identify a row. */
  public String[] getIDFields() {
    return m_idFields;
  }

  public String getDebug() {
    // Without table params only the required and id fields are listed.
    return getClass().getName() + ": fields " + String.join(",", getFields(m_tableParams == null ? null
        : m_tableParams.getFields()));
  }

  /** A debug line of this result. */
  protected void DEBUG(String msg) {
    Helper.DEBUG(getClass().getName(), msg);
  }

  /** The value of field <tt>colid</tt> in the current row, or <tt>def</tt> when it has none. */
  public String getValue(String colid, String def) {
    // Goes through the overridable getValue(colid), so the default also applies to subclasses.
    String v = getValue(colid);
    return v == null ? def : v;
  }

  /** Where the current row comes from: LOCAL (this device), ARCHIVE or QR. */
  public String getRecordSource() {
    return "LOCAL";
  }
}
