/*
 * Rejects a new password shorter than PW_MIN_LENGTH, which is reread from password.conf on every
 * call, by throwing IMException.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

/** The password policy: <tt>PW_MIN_LENGTH</tt> in <tt>$CONF/password.conf</tt> (default 4). */
public class PasswordToolbox {

  public static void checkNewPassword(String pw) throws IMException {
    // A non-numeric setting makes parseInt throw NumberFormatException.
    int min = Integer.parseInt(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/password.conf", "PW_MIN_LENGTH", "4"));
    if (pw.length() < min)
      throw new IMException("The password must have at least " + min + " characters.");
  }
}
