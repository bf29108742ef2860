package mellevex.exception;

/** The program's checked exception. A message may be a key of the localized message texts. */
public class IMException extends Exception {

  private static final long serialVersionUID = 1L;
  /**
   * When true, the stored message is a key, and getMessage returns the text looked up for it.
   */
  private final boolean m_localized;

  public IMException(String msg) {
    this(msg, false);
  }

  /** With <tt>localized</tt> set, <tt>msgKey</tt> names a text of the localized messages. */
  public IMException(String msgKey, boolean localized) {
    super(msgKey);
    m_localized = localized;
  }

  /**
   * Wraps another exception; the resulting message is never treated as a key.
   */
  public IMException(Exception root) {
    super(root);
    m_localized = false;
  }

  /** The text of the message key when the message is localized. */
  public String getMessage() {
    return m_localized ? mellevex.util.LocalizedMessage.getSimpleMessage(super.getMessage()) : super.getMessage();
  }
}
