/*
 * Lists and deletes the study folders kept as rows of Dcfolder, using the connection from
 * IMEnv.getDB and closing only statements and results.
 */
package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

/** The study folders of a user or group (<tt>#group</tt>): rows of the table Dcfolder (OWNER, NAME, STYIUID). */
public class FolderToolbox {

  public static List<String> getFolders(String owner) throws SQLException {
    List<String> names = new ArrayList<String>();
    // A folder has one row per study, so distinct yields each name once, sorted; an owner without
    // folders gets an empty list.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct NAME from Dcfolder where OWNER=? order by NAME")) {
      ps.setString(1, owner);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          names.add(rs.getString(1));
      }
    }
    return names;
  }

  public static void deleteFolder(IMSession session, String folder, String owner) throws SQLException {
    // Removes every study row of that folder; an unknown folder changes nothing and raises no
    // error.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from Dcfolder where OWNER=? and NAME=?")) {
      ps.setString(1, owner);
      ps.setString(2, folder);
      ps.executeUpdate();
    }
  }
}
