package mellevex.types.string;

/** Field type PN: a plain String field (see IMType.TYPES). */
public class IMTypePN extends IMTypeString {

  /**
   * A DICOM person name (<tt>Last^First^Middle^Prefix^Suffix</tt>) for lists: <tt>Last, First
   * Middle</tt>; empty components are left out. Null gives "".
   */
  public static String displayListText(String personName) {
    if (personName == null)
      return "";
    // -1 keeps empty trailing components. Only indexes 1 and 2 (first, middle) are used.
    // "Doe^John^^Dr" gives "Doe, John"; "^John" gives "John".
    String[] p = personName.split("\\^", -1);
    StringBuilder given = new StringBuilder();
    for (int i = 1; i < p.length && i < 3; i++)
      if (p[i].trim().length() > 0)
        given.append(given.length() > 0 ? " " : "").append(p[i].trim());
    String last = p[0].trim();
    if (given.length() == 0)
      return last;
    return last.length() == 0 ? given.toString() : last + ", " + given;
  }
}
