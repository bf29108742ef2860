package mellevex.dotcom;

/** A config text tree that cannot be read or does not hold what it must. */
public class DCException extends Exception {

  /**
   * Exception is Serializable. The fixed id keeps serialized forms compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  public DCException(String msg) {
    super(msg);
  }
}
