package mellevex.jsputil;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * External sign-in endpoints (LDAP). Endpoint <tt>T</tt> is described by <tt>$CONF/auth/T.rec</tt>:
 * <tt>URL</tt> (ldap://host:port) and <tt>BINDDN</tt>, the DN to bind as, with <tt>%u</tt> for the user id.
 */
public class LdapToolbox {

  /** True when the endpoint accepts the password of the user. */
  public static boolean verifyPW(String authTarget, String userid, String password) throws IMException {
    IMProperties conf = new IMProperties();
    conf.recRead(IMEnvBase.getEnv("CONF") + "/auth/" + authTarget + ".rec");
    // An endpoint without a URL is an error, not a failed sign-in.
    if (conf.getProperty("URL") == null)
      throw new IMException("Unknown authentication target: " + authTarget);
    // An empty password is refused before binding, because an LDAP simple bind without a password
    // can succeed as an unauthenticated bind.
    if (password == null || password.isEmpty())
      return false;
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, conf.getProperty("URL"));
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    // Without BINDDN, the bind uses the bare user id.
    env.put(Context.SECURITY_PRINCIPAL, conf.getProperty("BINDDN", "%u").replace("%u", userid));
    env.put(Context.SECURITY_CREDENTIALS, password);
    try {
      // A successful bind is the whole check. Any naming error, an unreachable server too, counts
      // as a wrong password.
      new InitialDirContext(env).close();
      return true;
    } catch (NamingException e) {
      return false;
    }
  }

  /** True when the user signs in through an endpoint (LDAP) rather than the password of the user table. */
  public static boolean isLdap(String userId) throws IMException, SQLException {
    // Null and static users always use the user table.
    if (userId == null || IMSession.isStatic(userId))
      return false;
    return !IMAdminToolbox.AUTH_EP.equals(IMAdminToolbox.getAuthTarget(userId));
  }
}
