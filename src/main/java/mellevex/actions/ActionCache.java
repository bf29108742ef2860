package mellevex.actions;

/** The configured actions, read once and kept. */
public class ActionCache {

  public static java.util.List<CacheItem> getActions() {
      throw new UnsupportedOperationException("part 06");
  }

  public static void invalidate() throws java.sql.SQLException {
      throw new UnsupportedOperationException("part 04");
  }
}
