/*
 * Offers the ids of the group table as select-box values. fillGroups reads them, ordered by ID,
 * into a static array shared by every instance; enumValues loads it on first use only, and input
 * renders them through the composite select of IMTypeEnum.
 */
package mellevex.types.enumeration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/** Field type gr: a user group, chosen from the ids of the group table (GROUPSTBL). */
public class IMTypegr extends IMTypeEnum {

  private static String[] s_groups;

  /** Reloads the group ids that group select boxes offer. */
  public static void fillGroups() throws SQLException {
    List<String> groups = new ArrayList<String>();
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("select ID from " + IMEnvBase.getEnv("GROUPSTBL") + " order by ID")) {
      while (rs.next())
        groups.add(rs.getString(1));
    }
    // Assigned only after every row is read, so a failing query keeps the earlier list.
    s_groups = groups.toArray(new String[0]);
  }

  public String[] enumValues() {
    try {
      if (s_groups == null)
        fillGroups();
    } catch (SQLException e) {
      Helper.ERRORLOG("IMTypegr.fillGroups: " + e);
      // s_groups stays null here, so the next call queries again; an empty list makes inputField
      // fall back to the plain text input.
      return new String[0];
    }
    return s_groups;
  }

  public String input(String prefix, String value, boolean scriptOnlyInit, IMSession sess, Properties custom) {
    return inputComposite(prefix, value);
  }
}
