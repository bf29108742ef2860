package mellevex.types;

/** One field value of an edit record. */
public class FldValue {

  private String m_value;

  public FldValue(String value) {
    m_value = value;
  }

  public String getValue() {
    return m_value;
  }

  public void setValue(String value) {
    // The value may be replaced after construction; null is kept.
    m_value = value;
  }
}
