package mellevex.types.enumeration;

/** Field type gr: a plain Enum field (see IMType.TYPES). */
public class IMTypegr extends IMTypeEnum {

  /** Reloads the group ids that group select boxes offer. */
  public static void fillGroups() throws java.sql.SQLException {
    throw new UnsupportedOperationException("part 04");
  }
}
