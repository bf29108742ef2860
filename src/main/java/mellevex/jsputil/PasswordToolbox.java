package mellevex.jsputil;

import mellevex.exception.IMException;

/** The password policy. */
public class PasswordToolbox {

  public static void checkNewPassword(String pw) throws IMException {
      throw new UnsupportedOperationException("part 04");
  }
}
