package mellevex.jsputil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** Study downloads. */
public class GetpbsToolbox {

  /**
   * The cache tag of a study's download: the SHA-1 (hex) of its objects (OBJECTTBL) and of the
   * entries of its packed blob (Herpaentry); it changes when either changes.
   */
  public static String getETag(String studyUID) throws SQLException, IOException, IMException {
    StringBuilder sb = new StringBuilder();
    // Both queries sort their rows, so the same content always gives the same tag. Each value ends
    // with a newline, so neighbouring values cannot run together.
    String[] queries = { "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? order by FNAME",
        "select concat(ENTRY, ':', LEN) from Herpaentry where NAME=? order by ENTRY" };
    for (String q : queries)
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement(q)) {
        ps.setString(1, studyUID);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
            sb.append(rs.getString(1)).append('\n');
        }
      }
    try {
      StringBuilder hex = new StringBuilder();
      // Each byte gives two lower-case hex digits, 40 characters in all. A study with no rows
      // still gets a tag, the hash of empty input.
      for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform provides SHA-1.
      throw new IllegalStateException(e);
    }
  }
}
