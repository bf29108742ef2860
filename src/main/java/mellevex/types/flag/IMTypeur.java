package mellevex.types.flag;

import mellevex.types.IMType;

/**
 * Field type ur: user rights, a string of right letters; a leading <tt>g</tt> marks a user that has
 * the group's rights. The site may force letters on or off: <tt>forcedOn</tt> and <tt>forcedOff</tt>
 * in <tt>$CONF/types/ur.cfg</tt>.
 */
public class IMTypeur extends IMTypeFlag {

  /** Applies the rights that the configuration forces on or off; a leading g stays, null stays null. */
  public static String applyForcedRights(String rights) throws java.sql.SQLException {
    if (rights == null)
      return null;
    String on = IMType.getFieldConfProperty("ur", "forcedOn", "");
    String off = IMType.getFieldConfProperty("ur", "forcedOff", "");
    boolean group = rights.startsWith("g");
    // The g is set aside so forced letters don't act on it. With forcedOn "ab" and forcedOff "c",
    // "gxc" becomes "gxab".
    String letters = rights.substring(group ? 1 : 0);
    for (char c : on.toCharArray())
      if (letters.indexOf(c) < 0)
        letters += c;
    for (char c : off.toCharArray())
      letters = letters.replace(String.valueOf(c), "");
    return (group ? "g" : "") + letters;
  }
}
