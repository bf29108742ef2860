package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Keys that let a viewer open one study of a session. */
public class IMKey {

  /** The SHA-256 (hex) of the study UID and the session ID: it opens that study in that session only. */
  public static String genStudyKey(String studyUID, String sessionId) {
    try {
      StringBuilder sb = new StringBuilder();
      // The same UID and session always give the same 64-character hex key.
      for (byte b : MessageDigest.getInstance("SHA-256").digest((studyUID + ":" + sessionId).getBytes(StandardCharsets.UTF_8)))
        sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
