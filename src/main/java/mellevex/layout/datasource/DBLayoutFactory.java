package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

/** Builds layouts and their field managers. */
public class DBLayoutFactory {

  public static IMBaseFieldManager getDefaultFieldManager(IMSession session, String layout) {
      throw new UnsupportedOperationException("part 06");
  }
}
