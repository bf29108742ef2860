package mellevex.exception;

/** A user or group administration request was refused; the message is shown on the admin page. */
public class IMUserAdminException extends IMException {

  private static final long serialVersionUID = 1L;

  /**
   * The message is shown as given and is never looked up as a key.
   */
  public IMUserAdminException(String msg) {
    super(msg);
  }
}
