package mellevex.types.number;

/** Field type ATNM: a plain Number field (see IMType.TYPES). */
public class IMTypeATNM extends IMTypeNumber {
  /** The objects of OBJECTTBL that are attachments: those of a document type other than '0' (Image). */
  public static String isAttachmentClause() {
    // DOCTYPE is compared as text, and null rows are excluded. A bare fragment for callers to
    // join.
    return "DOCTYPE IS NOT NULL AND DOCTYPE<>'0'";
  }
}
