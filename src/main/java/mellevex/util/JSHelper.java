package mellevex.util;

import java.util.Collection;
import java.util.Map;

/** JavaScript helpers for pages. */
public class JSHelper {

  /**
   * The map as a JavaScript object literal; maps and collections inside it are written as nested
   * objects and arrays. Texts are written as given: the caller escapes them.
   */
  public static String toJSON(Map<?, ?> map) {
    StringBuilder sb = new StringBuilder();
    write(sb, map);
    return sb.toString();
  }

  private static void write(StringBuilder sb, Object o) {
    if (o instanceof Map) {
      sb.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        // Keys are always quoted; values may nest maps and collections to any depth.
        sb.append(sep).append('"').append(e.getKey()).append("\":");
        write(sb, e.getValue());
        sep = ",";
      }
      sb.append('}');
    } else if (o instanceof Collection) {
      sb.append('[');
      String sep = "";
      for (Object x : (Collection<?>) o) {
        sb.append(sep);
        write(sb, x);
        sep = ",";
      }
      sb.append(']');
    } else if (o instanceof Boolean || o instanceof Number || o == null) {
      // null, booleans and numbers are written bare.
      sb.append(o);
    } else {
      sb.append('"').append(o).append('"');
    }
  }
}
