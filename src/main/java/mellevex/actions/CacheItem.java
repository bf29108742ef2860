package mellevex.actions;

/** One configured action: its class, attributes, user and list. */
public class CacheItem {

  /**
   * attributes stays null when the marker has no .cfg file.
   */
  public Class<?> actionClass;
  public java.util.Properties attributes;
  public String user;
  public String list;
}
