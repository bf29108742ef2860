package mellevex.imsession;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.RMISubstitute;
import mellevex.http.tabs.TabBean;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.IMProperties;

/**
 * One browser session. A page creates it for its request: the <tt>sessionid</tt> cookie names the
 * row of the session table (SESSIONTBL) that holds the signed-in user. It is also the current
 * thread's session for library code ({@link #getSession()}).
 */
public class IMSession {

  /**
   * Per thread: set by the request constructor and by setSession, and cleared by setSession(null).
   */
  private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

  public HttpServletRequest request;
  public JspWriter out;
  public Properties sessionVariables = new Properties();
  public Properties COOKIE = new Properties();
  public String regID;
  public String regRights = "";
  public String regIP;
  public String httpx_host;
  public String _sid;
  public String regCookie;
  public IMRequest imRequest;
  public Map<String, Object> sessionStuff = new HashMap<String, Object>();
  /** The group of the signed-in user. */
  public String regGroup;
  /** True once the page's style block is written. */
  public boolean isStyleWritten = false;
  /** True for a session opened through the parent device: it gets the parent's licences. */
  public boolean isParentSession = false;

  /** The session of <tt>request</tt> (signed in when its cookie names a signed-in row); null makes a session without a request. */
  public IMSession(HttpServletRequest request) throws IMException {
    this.request = request;
    // Without a request nothing else is set, the session is not made current, and regRights stays
    // "".
    if (request == null)
      return;
    // Made current before the sign-in lookup, so library code sees it even when the lookup throws.
    CURRENT.set(this);
    imRequest = new IMRequest(this);
    regIP = request.getRemoteAddr();
    httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    if (request.getCookies() != null)
      for (Cookie c : request.getCookies())
        COOKIE.setProperty(c.getName(), c.getValue());
    String sid = COOKIE.getProperty("sessionid");
    // Without the cookie the session stays signed out, with regID null.
    if (sid == null)
      return;
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select USERID from " + IMEnvBase.getEnv("SESSIONTBL")
          + " where SID=? and SIGNSTAT='Y'");
      ps.setString(1, sid);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          _sid = regCookie = sid;
          setRegID(rs.getString("USERID"));
        }
      } finally {
        // The statement is closed whether or not the query succeeds.
        ps.close();
      }
    } catch (SQLException e) {
      throw new IMException(e);
    }
  }

  /** The session of the current request, or null outside a request. */
  public static IMSession getSession() {
    return CURRENT.get();
  }

  /** True for built-in users that have no row in the user table, named <tt>+name+</tt>. */
  public static boolean isStatic(String userid) {
    // The length must exceed 2, so "+" and "++" are not built-in names, while "+x+" is.
    return userid != null && userid.length() > 2 && userid.startsWith("+") && userid.endsWith("+");
  }

  /** False when <tt>restrictServer</tt> (server ids separated by commas or spaces) does not name this server; empty means no restriction. */
  public boolean isUserLegalOnThisServer(String restrictServer) {
    if (restrictServer == null || restrictServer.trim().isEmpty())
      return true;
    // Ids may be separated by commas, semicolons or whitespace: "a, b;c" gives a, b and c.
    for (String id : restrictServer.trim().split("[,;\\s]+"))
      if (id.equals(DotcomConfig.selfId()))
        return true;
    return false;
  }

  /**
   * Checks the password with {@link IMAdminToolbox#verifyPasswordAndRestriction}, then opens the
   * session: a signed-in row in the session table and the <tt>sessionid</tt> cookie.
   */
  public void login(String userid, String password, HttpServletResponse response)
      throws IMException, SQLException, NoSuchAlgorithmException {
    // Any exception thrown here stops the login before a session row is written.
    IMAdminToolbox.verifyPasswordAndRestriction(this, userid, password);
    // 16 random bytes, written as 32 lowercase hex digits, form the session id.
    byte[] b = new byte[16];
    new SecureRandom().nextBytes(b);
    StringBuilder sid = new StringBuilder();
    for (byte x : b)
      sid.append(String.format("%02x", x));
    // This row is what the constructor looks up on later requests.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("SESSIONTBL")
        + " (SID, USERID, IPADDR, SIGNSTAT, LOGINTIME) values (?, ?, ?, 'Y', now())")) {
      ps.setString(1, sid.toString());
      ps.setString(2, userid);
      ps.setString(3, regIP);
      ps.executeUpdate();
    }
    _sid = regCookie = sid.toString();
    COOKIE.setProperty("sessionid", _sid);
    // With a null response only this object is signed in and the browser gets no cookie. Path "/"
    // makes every page of the host send the cookie.
    if (response != null) {
      Cookie c = new Cookie("sessionid", _sid);
      c.setPath("/");
      response.addCookie(c);
    }
    setRegID(userid);
  }

  public boolean hasRight(String letter) {
    // Each right is one character, matched as a substring, so "" always matches.
    return regRights.indexOf(letter) >= 0;
  }

  public String getRegID() {
    return regID;
  }

  /** Sets the user and reads the user's rights; rights starting with <tt>g</tt> are the group's. */
  public void setRegID(String userid) throws SQLException {
    regID = userid;
    // Cleared first, so an unknown user ends up with no rights.
    regRights = "";
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select a.RIGHTS, g.RIGHTS, a.AGROUP from "
        + IMEnvBase.getEnv("ACCESSTBL") + " a left join " + IMEnvBase.getEnv("GROUPSTBL") + " g on a.AGROUP=g.ID where a.ID=?")) {
      ps.setString(1, userid);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          String rights = rs.getString(1);
          regGroup = rs.getString(3);
          // A user rights value that starts with 'g' takes the group's rights instead; a missing
          // group gives "".
          regRights = rights != null && rights.startsWith("g") ? rs.getString(2) : rights;
          if (regRights == null)
            regRights = "";
        }
      }
    }
  }

  /** The id of the workstation of this session: the viewer ID of a registered viewer, else the client IP. */
  public String getClientID() {
    try {
      return isRegisteredViewer() ? getViewerID() : regIP;
    } catch (SQLException e) {
      // When the viewer lookup fails, the client IP is used instead.
      return regIP;
    }
  }

  /** True when the client IP is that of a viewer workstation registered in CONF/viewers.rec (<tt>ID=IP</tt>). */
  public boolean isRegisteredViewer() throws SQLException {
    return getViewerID() != null;
  }

  /** The ID under which the client IP is registered in CONF/viewers.rec, or null. */
  public String getViewerID() throws SQLException {
    IMProperties viewers = new IMProperties();
    // The file is read anew on every call; the first id whose value equals the client IP is
    // returned.
    viewers.recRead(IMEnvBase.getEnv("CONF") + "/viewers.rec");
    for (String id : viewers.stringPropertyNames())
      if (viewers.getProperty(id).trim().equals(regIP))
        return id;
    return null;
  }

  /** The licence list of the parent device ("#n#" strings), or null when this server has none. */
  @SuppressWarnings("unchecked")
  public static List<String> getParentLicenseList() throws IMException, SQLException {
    String parent = DotcomConfig.selfParent();
    if (parent == null)
      return null;
    try {
      // Calls rmiGetLicenseList on the parent; null arguments mean that the method takes only the
      // context.
      return (List<String>) RMISubstitute.invokeThere(null, parent, IMSession.class, "rmiGetLicenseList", null);
    } catch (IOException | ClassNotFoundException e) {
      throw new IMException(e);
    }
  }

  /** The parent's side of {@link #getParentLicenseList}: the licence list of this server. */
  public static ArrayList<String> rmiGetLicenseList(RMISubstitute.RMIContext ctx) throws IMException, SQLException {
    // Runs on the parent with a session that has no request, and that session is not made current.
    return new ArrayList<String>(TabBean.getLicenseList(new IMSession(null)));
  }

  /** Makes <tt>s</tt> the current thread's session ({@link #getSession()}); null clears it. */
  public static void setSession(IMSession s) {
    if (s == null)
      CURRENT.remove();
    else
      CURRENT.set(s);
  }

  /** A session without an HTTP request for a task: <tt>user</tt> becomes regID, <tt>env</tt> the rights it runs with. */
  public IMSession(String user, Object x, String env) {
    // Not made current and has no IMRequest, so createIMRequest throws for it.
    regID = user;
    regRights = env;
  }

  /** Fills imRequest from the HTTP request of this session; without one (in a task) it throws. */
  public void createIMRequest(boolean flag) throws IMContextException {
    if (request == null)
      throw new IMContextException("No request in this session");
    // Replaces the IMRequest, dropping any parameters changed through the old one.
    imRequest = new IMRequest(this);
  }
}
