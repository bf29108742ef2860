package mellevex.util;

import java.util.Map;

/** JavaScript helpers for pages. */
public class JSHelper {

  public static String toJSON(Map<?, ?> map) {
    throw new UnsupportedOperationException("part 06");
  }
}
