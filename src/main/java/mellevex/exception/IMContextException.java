package mellevex.exception;

/** A page's request context could not be had (no HTTP request, as in a task). */
public class IMContextException extends IMException {

  /**
   * Thrown by IMSession.createIMRequest when the session has no HTTP request.
   */
  public IMContextException(String msg) {
    super(msg);
  }
}
