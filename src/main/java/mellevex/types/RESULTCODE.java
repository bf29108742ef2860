package mellevex.types;

/** Result codes of field edits. */
public enum RESULTCODE {
  /**
   * OK is the only constant.
   */
  OK
}
