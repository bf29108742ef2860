package mellevex.types.string;

/** Field type PN: a plain String field (see IMType.TYPES). */
public class IMTypePN extends IMTypeString {

  /** A DICOM person name for lists. */
  public static String displayListText(String personName) {
    throw new UnsupportedOperationException("part 06");
  }
}
