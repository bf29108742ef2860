package mellevex.types.enumeration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** Field type USAT: the authentication target of a user: GROUP, SYSTEM, EP or an endpoint of <tt>$CONF/auth/&lt;T&gt;.rec</tt>. */
public class IMTypeUSAT extends IMTypeEnum {

  /** The given targets, then the endpoints. */
  static String[] authTargets(String... first) {
    // Copied because Arrays.asList is fixed-size and the endpoints are appended.
    List<String> targets = new ArrayList<String>(Arrays.asList(first));
    // Null when the folder is missing, which leaves only the given targets. File.list gives no
    // fixed order.
    String[] files = new File(IMEnvBase.getEnv("CONF"), "auth").list();
    if (files != null)
      for (String f : files)
        if (f.endsWith(".rec"))
          targets.add(f.substring(0, f.length() - 4));
    return targets.toArray(new String[0]);
  }

  public String[] enumValues() {
    return authTargets("GROUP", "SYSTEM", "EP");
  }

  public String input(String prefix, String value, boolean scriptOnlyInit, IMSession sess, Properties custom) {
    return inputComposite(prefix, value);
  }
}
