package mellevex.actions;

/** The configured actions, read from the list folders on every call. */
public class ActionCache {

  /** The actions that are on, for every list of every owner (user, #group, @system) in USERS_DATA. */
  public static java.util.List<CacheItem> getActions() {
      java.util.List<CacheItem> items = new java.util.ArrayList<CacheItem>();
      java.io.File[] owners = new java.io.File(mellevex.imsession.IMEnvBase.getEnv("USERS_DATA")).listFiles();
      String server = "." + mellevex.imsession.IMEnvBase.getEnv("SERVERIP") + ".";
      // listFiles and list give null for a missing or unreadable folder, which yields no actions
      // rather than an exception.
      for (int i = 0; owners != null && i < owners.length; i++) {
        String[] files = new java.io.File(owners[i], "filters").list();
        for (int j = 0; files != null && j < files.length; j++)
          for (DcAction a : DcActionManager.getActions()) {
            // The .cfg, .state and .add files end in their own extension, not the FID, so only
            // markers pass.
            if (!files[j].endsWith(server + a.getFID()))
              continue;
            CacheItem c = new CacheItem();
            c.actionClass = a.getClass();
            c.user = owners[i].getName();
            c.list = files[j].substring(0, files[j].length() - server.length() - a.getFID().length());
            java.io.File cfg = new java.io.File(owners[i], "filters/" + files[j] + ".cfg");
            if (cfg.exists()) {
              c.attributes = new mellevex.util.IMProperties();
              ((mellevex.util.IMProperties) c.attributes).recRead(cfg.getPath());
            }
            items.add(c);
          }
      }
      return items;
  }

  /** Called when users or rights change; the actions are read on every call, so nothing is kept to drop. */
  public static void invalidate() throws java.sql.SQLException {
  }
}
