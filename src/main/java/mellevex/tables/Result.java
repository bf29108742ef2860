package mellevex.tables;

/** The rows of a table page, read one after another. */
public abstract class Result {

  protected FieldManager m_fieldManager;

  /** Moves to the next row; false after the last. */
  public abstract boolean next();

  /** The value of field <tt>colid</tt> in the current row. */
  public abstract String getValue(String colid);

  public FieldManager getFieldManager() {
    return m_fieldManager;
  }

  public int countAll() {
    throw new UnsupportedOperationException("part 06");
  }
}
