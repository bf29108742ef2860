package mellevex.exception;

/** The licence check refused: the licence file is missing, malformed, not signed by the key, for another host or expired. */
public class IMLicenseException extends IMException {

  private static final long serialVersionUID = 1L;

  /**
   * The message is plain text and is never looked up as a key.
   */
  public IMLicenseException(String message) {
    super(message);
  }
}
