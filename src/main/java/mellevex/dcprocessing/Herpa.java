package mellevex.dcprocessing;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * Derived images kept as database blobs (when USE_BLOB is true): one blob a study in Herpablob
 * (NAME is the study UID), its entries indexed in Herpaentry by name, offset and length. Removing
 * entries leaves their bytes in the blob until compactBlob rewrites it.
 */
public class Herpa {

  /**
   * Only the exact value "true" turns blobs on.
   */
  static boolean useBlob() {
    return "true".equals(IMEnvBase.getEnv("USE_BLOB"));
  }

  /**
   * Removes the entries derived from the given object files: for a file f the entries f, f_*,
   * f.ima and f.desc, as StudyRemover.removeDerivedFiles does for the folders.
   */
  static void removeDerivedFilesFromBlob(String study, Collection<String> files) {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "delete from Herpaentry where NAME=? and (ENTRY in (?, ?, ?) or left(ENTRY, ?)=?)")) {
      for (String file : files) {
        // Null names are skipped; the statement is reused with new parameters for each file.
        if (file == null)
          continue;
        ps.setString(1, study);
        ps.setString(2, file);
        ps.setString(3, file + ".ima");
        ps.setString(4, file + ".desc");
        ps.setInt(5, file.length() + 1);
        ps.setString(6, file + "_");
        Helper.DEBUG("Herpa", "removed " + ps.executeUpdate() + " entries of " + file + " from blob " + study);
      }
    } catch (SQLException e) {
      Helper.defaultCatch(e);
    }
  }

  /** Rewrites the blob with only the bytes of its entries, which get their new offsets; errors are logged. */
  public static void compactBlob(String blobName) {
    try {
      Connection db = IMEnv.getDB();
      // The connection is shared and its autocommit is switched off below, so other users of it
      // wait instead of running inside this transaction.
      synchronized (db) {
        compactBlob(db, blobName);
      }
    } catch (SQLException e) {
      Helper.defaultCatch(e);
    }
  }

  private static void compactBlob(Connection db, String blobName) throws SQLException {
    db.setAutoCommit(false);
    try {
      byte[] data = null;
      // "for update" locks the blob row until commit or rollback, so it cannot change between this
      // read and the rewrite.
      try (PreparedStatement ps = db.prepareStatement("select DATA from Herpablob where NAME=? for update")) {
        ps.setString(1, blobName);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next())
            data = rs.getBytes(1);
        }
      }
      if (data == null) {
        Helper.ERRORLOG("Herpa: no blob " + blobName + " to compact");
        // Returns without a commit; the finally rolls back and restores autocommit.
        return;
      }
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      // Ordered by offset so entries are packed in their old order: entries at 100 (20 bytes) and
      // 500 (30 bytes) move to 0 and 20, leaving a 50-byte blob.
      try (PreparedStatement ps = db.prepareStatement("select ENTRY, OFFS, LEN from Herpaentry where NAME=? order by OFFS");
           PreparedStatement move = db.prepareStatement("update Herpaentry set OFFS=? where NAME=? and ENTRY=?")) {
        ps.setString(1, blobName);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            move.setLong(1, packed.size());
            move.setString(2, blobName);
            move.setString(3, rs.getString(1));
            move.addBatch();
            // An entry that reaches past the end of the blob throws here, and the finally rolls
            // back every change.
            packed.write(data, (int) rs.getLong(2), (int) rs.getLong(3));
          }
        }
        // The new offsets and the new blob are committed together.
        move.executeBatch();
      }
      try (PreparedStatement ps = db.prepareStatement("update Herpablob set DATA=? where NAME=?")) {
        ps.setBytes(1, packed.toByteArray());
        ps.setString(2, blobName);
        ps.executeUpdate();
      }
      db.commit();
      Helper.DEBUG("Herpa", "compacted blob " + blobName + " from " + data.length + " to " + packed.size() + " bytes");
    } finally {
      // After the commit this does nothing; after an early return or an exception it drops the
      // lock and any changes.
      db.rollback();
      db.setAutoCommit(true);
    }
  }
}
