package mellevex.util;

import javax.servlet.http.HttpServletRequest;

import mellevex.imsession.IMEnvBase;

/**
 * Stores the password-policy fields of a user form in <tt>$USERS_DATA/&lt;id&gt;/password.rec</tt>:
 * <tt>changePWD</tt> (<tt>yes</tt>: the password is the default one and is to be changed), as the
 * request attribute or parameter of that name gives it.
 */
public class PasswordManager {

  private final String m_file;

  public PasswordManager(String userId) {
    m_file = IMEnvBase.getEnv("USERS_DATA") + "/" + userId + "/password.rec";
  }

  public void processForm(HttpServletRequest request) {
    // The attribute wins over a parameter of the same name.
    Object change = request.getAttribute("changePWD");
    if (change == null)
      change = request.getParameter("changePWD");
    // When neither is present the file is left untouched; otherwise its folder and file are
    // created as needed.
    if (change != null)
      IMProperties.setValueInFile(m_file, "changePWD", change.toString());
  }
}
