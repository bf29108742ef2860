package mellevex.types.flag;

/** Field type ur: a plain Flag field (see IMType.TYPES). */
public class IMTypeur extends IMTypeFlag {

  /** Applies the rights that the configuration forces on or off. */
  public static String applyForcedRights(String rights) throws java.sql.SQLException {
    throw new UnsupportedOperationException("part 04");
  }
}
