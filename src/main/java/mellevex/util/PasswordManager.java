package mellevex.util;

import javax.servlet.http.HttpServletRequest;

/** Stores the password-policy fields of a user form. */
public class PasswordManager {

  public PasswordManager(String userId) {
    throw new UnsupportedOperationException("part 04");
  }

  public void processForm(HttpServletRequest request) {
    throw new UnsupportedOperationException("part 04");
  }
}
