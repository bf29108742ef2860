package mellevex.jsputil;

import java.sql.SQLException;
import java.util.List;
import mellevex.imsession.IMSession;

/** The folders of a user or group. */
public class FolderToolbox {

  public static List<String> getFolders(String owner) throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }

  public static void deleteFolder(IMSession session, String folder, String owner) throws SQLException {
      throw new UnsupportedOperationException("part 04");
  }
}
