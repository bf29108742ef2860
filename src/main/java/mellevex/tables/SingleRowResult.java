package mellevex.tables;

import java.util.Properties;

/** A result of one row, given as its values (colid to value). */
public class SingleRowResult extends Result {

  private final Properties m_values;
  private boolean m_read = false;

  public SingleRowResult(Properties values) {
    m_values = values;
  }

  /**
   * True only on the first call; generateResult is never run.
   */
  public boolean next() {
    boolean first = !m_read;
    m_read = true;
    return first;
  }

  /**
   * Values can be read even before next().
   */
  public String getValue(String colid) {
    return m_values.getProperty(colid);
  }

  public int countAll() {
    return 1;
  }
}
