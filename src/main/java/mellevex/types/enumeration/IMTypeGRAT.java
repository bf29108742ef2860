package mellevex.types.enumeration;

import java.util.Properties;

import mellevex.imsession.IMSession;

/** Field type GRAT: the authentication target of a group: SYSTEM, EP or an endpoint (see IMTypeUSAT). */
public class IMTypeGRAT extends IMTypeEnum {

  public String[] enumValues() {
    // Unlike USAT, GROUP is not offered.
    return IMTypeUSAT.authTargets("SYSTEM", "EP");
  }

  public String input(String prefix, String value, boolean scriptOnlyInit, IMSession sess, Properties custom) {
    // Composite, so the whole value posts through qi_<field>_g.
    return inputComposite(prefix, value);
  }
}
