package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Message texts in the server's language, from the bundle mellevex/util/LocalizedMessage*.properties. */
public class LocalizedMessage {

  /** The text of <tt>key</tt>, or the key itself when there is none. */
  public static String getSimpleMessage(String key) {
    try {
      // The bundle follows the default locale; a missing bundle or key gives the key itself.
      return ResourceBundle.getBundle("mellevex.util.LocalizedMessage").getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
