package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;

/** Relevant prior studies. */
public class RelevantResult {

  /** True when archive servers or enterprise archives are set up (none without a Dotcom configuration). */
  public static boolean hasArchive() {
    DotcomConfig cfg = DotcomConfig.getConfig();
    if (cfg == null)
      return false;
    return !cfg.getArchiveServers().isEmpty() || !cfg.getEnterpriseArchives(false).isEmpty();
  }
}
