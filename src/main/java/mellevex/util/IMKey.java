package mellevex.util;

/** Keys that let a viewer open one study of a session. */
public class IMKey {

  public static String genStudyKey(String studyUID, String sessionId) {
    throw new UnsupportedOperationException("part 06");
  }
}
