package mellevex.types;

/** The outcome of setting a field value. */
public class FldResult {

  /**
   * Both fields are set only in the constructor.
   */
  public final RESULTCODE code;
  public final String message;

  public FldResult(RESULTCODE code, String message) {
    this.code = code;
    this.message = message;
  }
}
