/*
 * Signs users in against the "login" home. The right password gives a session with the user's id
 * and rights and a Dcsession row marked Y. verifyPasswordAndRestriction refuses a wrong password,
 * an unknown user and a user who may sign in only on another server, each with a fixed English
 * message. The static user +support+ is checked against its own record, where the matching
 * password returns false and another password is refused.
 */
package mellevex.imsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.exception.IMException;
import mellevex.jsputil.IMAdminToolbox;

public class LoginTest {

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("login");
  }

  @Test
  public void theRightPasswordOpensASignedInSession() throws Exception {
    IMSession session = new IMSession(null);
    session.login("admin", "admin", null);
    assertEquals("admin", session.regID);
    assertEquals("A", session.regRights);
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select USERID, SIGNSTAT from Dcsession where SID=?")) {
      // The sessionid cookie value is the key of the session's Dcsession row.
      ps.setString(1, session.COOKIE.getProperty("sessionid"));
      ResultSet rs = ps.executeQuery();
      rs.next();
      assertEquals("admin", rs.getString(1));
      assertEquals("Y", rs.getString(2));
    }
  }

  /**
   * The refusal must be an IMException carrying exactly this message.
   */
  private static void assertRefused(String user, String password, String text) throws Exception {
    try {
      IMAdminToolbox.verifyPasswordAndRestriction(new IMSession(null), user, password);
      fail("signed in " + user);
    } catch (IMException e) {
      assertEquals(text, e.getMessage());
    }
  }

  @Test
  public void refusalsAreLocalized() throws Exception {
    assertRefused("admin", "wrong", "The password is incorrect.");
    assertRefused("nobody", "x", "The user id does not exist.");
    // may sign in only on hub1, this is central
    assertRefused("away", "away", "The user may not sign in on this server.");
  }

  @Test
  public void staticUsersAreCheckedAgainstStaticRec() throws Exception {
    // For this static user the correct password returns false instead of throwing.
    assertFalse(IMAdminToolbox.verifyPasswordAndRestriction(new IMSession(null), "+support+", "static"));
    assertRefused("+support+", "admin", "The password is incorrect.");
  }
}
