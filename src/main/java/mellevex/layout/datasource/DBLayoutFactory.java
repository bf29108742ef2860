package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

/** Builds layouts and their field managers. */
public class DBLayoutFactory {

  /** The study table (STUDYTBL). */
  public static String studyTable = mellevex.imsession.IMEnvBase.getEnv("STUDYTBL");

  /** The field manager of a layout: every layout reads the one fields table, so it is the default one. */
  public static IMBaseFieldManager getDefaultFieldManager(IMSession session, String layout) {
    // The session and the layout are not read; all layouts share one manager.
    return IMBaseFieldManager.DEFAULTFIELDMANAGER;
  }
}
