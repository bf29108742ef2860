package mellevex.exception;

/** The program's checked exception. A message may be a key of the localized message texts. */
public class IMException extends Exception {

  private static final long serialVersionUID = 1L;
  private final boolean m_localized;

  public IMException(String msg) {
    this(msg, false);
  }

  /** With <tt>localized</tt> set, <tt>msgKey</tt> names a text of the localized messages. */
  public IMException(String msgKey, boolean localized) {
    super(msgKey);
    m_localized = localized;
  }

  public IMException(Exception root) {
    super(root);
    m_localized = false;
  }

  public boolean isLocalized() {
    return m_localized;
  }
}
