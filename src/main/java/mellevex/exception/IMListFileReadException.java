package mellevex.exception;

/** A list file could not be read (thrown only when the session asks for it). */
public class IMListFileReadException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so the methods that read list files need not declare it.
   */
  public IMListFileReadException(String msg) {
    super(msg);
  }

  public IMListFileReadException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
