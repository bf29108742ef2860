package mellevex.actions;

/** The configured actions, read once and kept. */
public class ActionCache {

  /** The actions read, or null when they are to be read again. */
  static java.util.List<CacheItem> s_actions;

  public static java.util.List<CacheItem> getActions() {
      throw new UnsupportedOperationException("part 06");
  }

  /** Drops the actions read; they depend on users and rights. */
  public static void invalidate() throws java.sql.SQLException {
      s_actions = null;
  }
}
