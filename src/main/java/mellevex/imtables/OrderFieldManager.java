package mellevex.imtables;

/** The field manager of the orders page: the study fields plus the computed ones. */
public class OrderFieldManager extends IMFieldManager {

  /** True for a computed field without a column: <tt>ONUM</tt>, the number of orders of a group. */
  public static boolean isExtraField(String colid) {
    // Only ONUM; the comparison is case-sensitive and null gives false.
    return "ONUM".equals(colid);
  }
}
