package mellevex.dotcom;

/** What deleting a study on one hub does to its copies on the other hubs. */
public enum MultihubDeleteMode {
  OBSOLETE, INVALIDATE, NUKE;

  /** The mode a setting names, case aside, or <tt>dflt</tt> for null or unknown text. */
  public static MultihubDeleteMode settingToMode(String setting, MultihubDeleteMode dflt) {
    for (MultihubDeleteMode mode : values())
      if (mode.name().equalsIgnoreCase(setting))
        return mode;
    return dflt;
  }
}
