package mellevex.jsputil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** Documents attached to studies and orders: the files in $ATTACHMENT_DATA/&lt;type&gt;/&lt;id&gt;. */
public class AttachmentManager {

  /** Deletes the empty attachment files kept under the id; with removeFolder also the folder when nothing is left. */
  public static void deleteEmptyGenericID(String type, String id, boolean removeFolder) {
    File dir = new File(IMEnvBase.getEnv("ATTACHMENT_DATA") + "/" + type + "/" + id);
    // listFiles gives null when the folder is missing or is not a folder, and then nothing is
    // done.
    File[] files = dir.listFiles();
    if (files == null)
      return;
    // Only plain files of length zero are removed; subfolders stay.
    for (File f : files)
      if (f.isFile() && f.length() == 0)
        f.delete();
    // File.delete removes only an empty folder, so the folder stays while anything is left.
    if (removeFolder)
      dir.delete();
  }

  public enum ACCESS { NO, READ }

  /** Where an attachment is shown. */
  public enum LOCATION { THUMBNAILPANEL }

  /** NO when the user is named in DOCTYPENOACCESS (user IDs, comma-separated) of the document type's row, else READ. */
  public static ACCESS getAccess(String doctypeId, String user, LOCATION where) throws SQLException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DOCTYPENOACCESS FROM Doctype WHERE DOCTYPEID=?")) {
      ps.setString(1, doctypeId);
      ResultSet rs = ps.executeQuery();
      String denied = rs.next() ? rs.getString(1) : null;
      // Spaces around the commas are ignored. The match is exact and case-sensitive, and a missing
      // type row gives READ.
      return denied != null && Arrays.asList(denied.split("\\s*,\\s*")).contains(user) ? ACCESS.NO : ACCESS.READ;
    }
  }

  /** The name of the document type, or null when there is no such type. */
  public static String getDoctypeDisplayNameFromID(String doctypeId) throws SQLException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DOCTYPENAME FROM Doctype WHERE DOCTYPEID=?")) {
      ps.setString(1, doctypeId);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
