/*
 * Drives user and group administration in IMAdminToolbox through admin sessions whose requests
 * carry the form fields of the edit pages. Test rows use ids beginning with t04, so cleanUp can
 * remove them from Access, Groups and Dcfolder both before and after the run; the group t04g is
 * inserted for new users to join. The tests cover creating and editing users and groups,
 * validation messages, the licensed user count, template users, group rights passed on to members,
 * deletes, rights queries, hand-on to other devices as logged in proliferate.log, copying lists
 * between users, acknowledgements and authentication targets.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.exception.IMException;
import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

public class IMAdminToolboxTest {

  private static Path home;

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("imadmin");
    // Clears rows left over from an earlier run before t04g is inserted, so the insert does not
    // meet an existing id.
    cleanUp();
    IMEnv.getDB().createStatement().executeUpdate("insert into Groups (ID, RIGHTS) values ('t04g', 'V')");
  }

  @AfterClass
  public static void cleanUp() throws Exception {
    IMEnv.getDB().createStatement().executeUpdate("delete from Access where ID like 't04%'");
    IMEnv.getDB().createStatement().executeUpdate("delete from Groups where ID like 't04%'");
    IMEnv.getDB().createStatement().executeUpdate("delete from Dcfolder where OWNER like 't04%'");
  }

  /** An admin's session whose request has the parameters name, value, name, value, ... */
  private static IMSession admin(String... params) throws Exception {
    Map<String, String[]> values = new LinkedHashMap<String, String[]>();
    for (int i = 0; i < params.length; i += 2)
      values.put(params[i], new String[] { params[i + 1] });
    IMSession session = new IMSession(null);
    session.regID = "admin";
    session.regRights = "A";
    session.request = TestHome.request(values);
    return session;
  }

  /**
   * The base form of a new user has empty passwords, group t04g, authentication target GROUP and
   * rights "g". Extra pairs come after, so a repeated name overrides the base value when the map
   * is built; for example "qi_[UGRP]_g", "t04_h" replaces t04g.
   */
  private static String[] user(String... more) {
    String[] form = { "qn_PW1", "", "qn_PW2", "", "qe_[UGRP]", "[-]", "qi_[UGRP]_g", "t04g", "qo_[UGRP]", "",
        "qe_[USAT]", "[-]", "qi_[USAT]_g", "GROUP", "qo_[USAT]", "", "qe_[RIGH]", "g", "qo_[RIGH]", "" };
    String[] all = Arrays.copyOf(form, form.length + more.length);
    System.arraycopy(more, 0, all, form.length, more.length);
    return all;
  }

  /**
   * Returns "(none)" when no row has the id.
   */
  private static String column(String table, String id, String column) throws Exception {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select " + column + " from " + table + " where ID=?")) {
      ps.setString(1, id);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : "(none)";
    }
  }

  private static void assertRefused(String text, String... form) throws Exception {
    try {
      IMAdminToolbox.saveUser(admin(user(form)));
      fail("saved " + Arrays.toString(form));
    } catch (IMUserAdminException e) {
      assertEquals(text, e.getMessage());
    }
  }

  @Test
  public void createAndEditAUser() throws Exception {
    // The id "t04 a" is stored as t04_a. With both passwords empty, the stored password matches
    // "t04 a1" and changePWD is set to yes.
    IMSession s = admin(user("qn_ID", "t04 a", "qn_NOTE", "hello"));
    IMAdminToolbox.saveUser(s);
    assertEquals("yes", s.request.getAttribute("changePWD"));
    assertTrue(Helper.checkPwd("t04 a1", column("Access", "t04_a", "PASSWD")));
    // Own rights "g" followed by group t04g's rights "V" give "gV".
    assertEquals("gV", column("Access", "t04_a", "RIGHTS"));
    assertEquals("0", column("Access", "t04_a", "VERSION"));
    String users = IMEnv.getEnv("USERS_DATA");
    assertEquals("hello", Helper.readTextFile(users + "/t04_a/note.txt"));
    assertTrue(Helper.readTextFile(users + "/t04_a/password.rec").contains("changePWD=yes"));
    // The new user is handed on to hub1 and nothing is logged as deleted.
    assertTrue(Helper.readTextFile(IMEnv.getEnv("LOG") + "/proliferate.log").contains("user t04_a -> hub1"));
    assertFalse(Helper.readTextFile(IMEnv.getEnv("LOG") + "/proliferate.log").contains("delete"));

    // An edit names the existing user in cID and sends the old values in the qo_ fields. Rights
    // "V@" are stored as "V", VERSION rises from 0 to 1, and only changed fields appear in
    // imadmin.log.
    IMAdminToolbox.saveUser(admin("cID", "t04_a", "qe_[RIGH]", "V@", "qo_[RIGH]", "gV", "qe_[UGRP]", "t04g", "qo_[UGRP]", "t04g"));
    assertEquals("V", column("Access", "t04_a", "RIGHTS"));
    assertEquals("t04g", column("Access", "t04_a", "AGROUP"));
    assertEquals("1", column("Access", "t04_a", "VERSION"));
    assertTrue(Helper.readTextFile(IMEnv.getEnv("LOG") + "/imadmin.log").contains("admin: changed user t04_a: RIGHTS=V (was gV); VERSION=1 (was 0);"));

    // Each case must be refused with exactly the message given.
    assertRefused("Make sure that the ID is unique.", "qn_ID", "t04_a");
    assertRefused("The ID may contain only letters, numbers, spaces, dots(\".\"), and underscore(\"_\").", "qn_ID", "t04/b");
    assertRefused("The password must have at least 4 characters.", "qn_ID", "t04b", "qn_PW1", "ab", "qn_PW2", "ab");
    assertRefused("The second password typed doesn't match the first one.", "qn_ID", "t04b", "qn_PW1", "abcd", "qn_PW2", "abce");
    try {
      IMSession licensed = admin(user("qn_ID", "t04b"));
      ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select count(*) from Access");
      rs.next();
      // CTUserCount is set to the current number of Access rows, so one more user goes over the
      // licence.
      licensed.sessionVariables.setProperty("CTUserCount", rs.getString(1));
      IMAdminToolbox.saveUser(licensed);
      fail("more users than licensed");
    } catch (IMUserAdminException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("You have a license for only "));
    }
  }

  @Test
  public void aTemplateUserGivesItsFolderWithReferencesToTheNewUser() throws Exception {
    String users = IMEnv.getEnv("USERS_DATA");
    new File(users + "/t04tmpl/filters").mkdirs();
    // The template's list refers to t04tmpl/b and to t04tmplx/c; only the first is rewritten to
    // the new user, since t04tmplx is another user.
    TestHome.write(new File(users + "/t04tmpl/filters/a.rec").toPath(), "cCompoundLists=t04tmpl/b\\nt04tmplx/c\n");
    TestHome.write(new File(users + "/t04tmpl/profile.ini").toPath(), "[UserSpecific]\nname=t\n[View]\nzoom=2\n");
    IMAdminToolbox.saveUser(admin(user("qn_ID", "t04c", "cTempID", "t04tmpl", "qn_PW1", "secret", "qn_PW2", "secret")));
    assertEquals("t04c/b\nt04tmplx/c", mellevex.util.IMProperties.readValueFromFile(users + "/t04c/filters/a.rec", "cCompoundLists"));
    String profile = Helper.readTextFile(users + "/t04c/profile.ini");
    // The template's UserSpecific section is dropped from the copied profile and the View section
    // is kept.
    assertFalse(profile, profile.contains("UserSpecific"));
    assertTrue(profile, profile.contains("zoom=2"));
  }

  @Test
  public void groupRightsReachTheMembersThatUseThem() throws Exception {
    IMAdminToolbox.saveGroup(admin("qn_ID", "t04 h", "qe_[GRAT]", "[-]", "qi_[GRAT]_g", "EP", "qe_[RIGH]", "VX@", "qn_NOTE", "rad"));
    // The group id "t04 h" is stored as t04_h, and rights "VX@" are stored as "V".
    assertEquals("V", column("Groups", "t04_h", "RIGHTS"));
    assertEquals("EP", column("Groups", "t04_h", "GRPAUTHTARGET"));
    assertEquals("rad", Helper.readTextFile(IMEnv.getEnv("USERS_DATA") + "/#t04_h/groupnote.txt"));
    IMAdminToolbox.saveUser(admin(user("qn_ID", "t04m", "qi_[UGRP]_g", "t04_h", "qn_PW1", "secret", "qn_PW2", "secret")));
    IMAdminToolbox.saveUser(admin(user("qn_ID", "t04own", "qi_[UGRP]_g", "t04_h", "qe_[RIGH]", "R", "qn_PW1", "secret", "qn_PW2", "secret")));
    // t04m has no rights of its own, so it gets "g" followed by the group's "V".
    assertEquals("gV", column("Access", "t04m", "RIGHTS"));

    IMAdminToolbox.saveGroup(admin("cID", "t04_h", "qe_[RIGH]", "VR", "qo_[RIGH]", "V"));
    // The group's new rights VR reach t04m, which follows the group, but not t04own, which keeps
    // its own "R"; the group's VERSION becomes 1.
    assertEquals("gVR", column("Access", "t04m", "RIGHTS"));
    assertEquals("R", column("Access", "t04own", "RIGHTS"));
    assertEquals("1", column("Groups", "t04_h", "VERSION"));
    // a change of another field leaves the members' rights
    IMAdminToolbox.saveGroup(admin("cID", "t04_h", "qe_[GRAT]", "[-]", "qi_[GRAT]_g", "SYSTEM", "qo_[GRAT]", "EP"));
    assertEquals("gVR", column("Access", "t04m", "RIGHTS"));
    // Checking "XR" succeeds because t04m holds R, one of the letters asked for.
    assertTrue(IMAdminToolbox.hasRightForUser("t04m", "XR"));
  }

  @Test
  public void deleteUsersAndGroups() throws Exception {
    IMAdminToolbox.saveGroup(admin("qn_ID", "t04d", "qe_[RIGH]", "V"));
    IMAdminToolbox.saveUser(admin(user("qn_ID", "t04du", "qi_[UGRP]_g", "t04d", "qn_PW1", "secret", "qn_PW2", "secret")));
    // Two folder rows of the member, so the delete can be seen to remove them.
    IMEnv.getDB().createStatement().executeUpdate("insert into Dcfolder values ('t04du', 'f1', '1.2.3.1'), ('t04du', 'f2', '1.2.3.2')");
    try {
      // The group still has t04du as a member, so deleting it is refused.
      IMAdminToolbox.deleteGroup(admin(), "t04d");
      fail("deleted a group with members");
    } catch (IMUserAdminException e) {
      assertEquals("You cannot delete a group while it has any members!", e.getMessage());
    }
    assertTrue(IMAdminToolbox.deleteUser(admin(), "t04du"));
    assertEquals("(none)", column("Access", "t04du", "ID"));
    assertEquals(Collections.emptyList(), FolderToolbox.getFolders("t04du"));
    assertFalse(new File(IMEnv.getEnv("USERS_DATA") + "/t04du").exists());
    // A second delete of the same user returns false.
    assertFalse(IMAdminToolbox.deleteUser(admin(), "t04du"));
    assertTrue(IMAdminToolbox.deleteGroup(admin(), "t04d"));
    assertFalse(IMAdminToolbox.existUser("t04d", "Groups"));
    String log = Helper.readTextFile(IMEnv.getEnv("LOG") + "/imadmin.log");
    assertTrue(log, log.contains("admin: deleted user t04du\n") && log.contains("admin: deleted group t04d\n"));
  }

  @Test
  public void rightsAndMembershipQueries() throws Exception {
    assertEquals("doctors", IMAdminToolbox.getUserGroup("doc"));
    assertNull(IMAdminToolbox.getUserGroup("nobody"));
    assertEquals("V", IMAdminToolbox.getRightsForGroup("doctors"));
    assertNull(IMAdminToolbox.getRightsForUser("nobody"));
    assertTrue(IMAdminToolbox.hasRightForUser("doc", "AV"));
    assertFalse(IMAdminToolbox.hasRightForUser("doc", "A"));
    assertTrue(IMAdminToolbox.bAdminRight(admin()));
    assertTrue(IMAdminToolbox.existUser("doc", "Access"));
  }

  @Test
  public void aFailingHandOnIsReported() throws Exception {
    IMAdminToolbox.proliferateDatabaseRow("Dclists", "ID", "7", true);
    // Deleting the Dclists row with ID 7 is logged as handed on to hub2.
    assertTrue(Helper.readTextFile(IMEnv.getEnv("LOG") + "/proliferate.log").contains("row Dclists ID=7 delete -> hub2"));
    try {
      // An empty user id is refused with the usage text of proliferateuser.sh.
      IMAdminToolbox.proliferateUser("", false);
      fail("handed on a user without id");
    } catch (IMUserAdminException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("usage: proliferateuser.sh"));
    }
  }

  @Test
  public void copyListsToOtherUsers() throws Exception {
    String src = IMEnv.getEnv("USERS_DATA") + "/t04src/filters/";
    new File(src).mkdirs();
    TestHome.write(new File(src + "all.rec").toPath(), "cCompoundLists=t04src/one\\nt04src/two\n");
    TestHome.write(new File(src + "one.rec").toPath(), "cContainerLists=t04src/all\n");
    TestHome.write(new File(src + "two.rec").toPath(), "x=2\n");
    new File(IMEnv.getEnv("USERS_DATA") + "/t04tgt2/filters").mkdirs();
    TestHome.write(new File(IMEnv.getEnv("USERS_DATA") + "/t04tgt2/filters/two.rec").toPath(), "x=mine\n");

    List<String> errors = IMAdminToolbox.copyLists(admin(), new String[] { "all", "one" }, "t04src", new String[] { "t04tgt" });
    // "all" refers to two, which was not selected, so it is not copied; "one" is copied without
    // its cContainerLists reference to all.
    assertEquals(Arrays.asList("Failed to copy t04src/all: compound list two not selected."), errors);
    String tgt = IMEnv.getEnv("USERS_DATA") + "/t04tgt/filters/";
    assertFalse(new File(tgt + "all.rec").exists());
    assertFalse(Helper.readTextFile(tgt + "one.rec").contains("cContainerLists"));

    errors = IMAdminToolbox.copyLists(admin(), new String[] { "all", "one", "two" }, "t04src", new String[] { "t04tgt2" });
    // t04tgt2 already has two, so two is refused and kept unchanged, and all then fails because
    // its compound list two was not copied.
    assertEquals(Arrays.asList("Failed to create t04tgt2/two: list already exists.",
        "Failed to copy t04src/all to user t04tgt2: compound list two not copied."), errors);
    assertEquals("x=mine\n", Helper.readTextFile(IMEnv.getEnv("USERS_DATA") + "/t04tgt2/filters/two.rec"));
    // a reference to another user whose name ends with the source's stays
    TestHome.write(new File(src + "mix.rec").toPath(), "cCompoundLists=t04src/one\\nxt04src/two\n");
    assertEquals(Collections.emptyList(), IMAdminToolbox.copyLists(admin(), new String[] { "mix", "one", "two" }, "t04src", new String[] { "t04tgt3" }));
    assertEquals("t04tgt3/one\nxt04src/two", mellevex.util.IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA") + "/t04tgt3/filters/mix.rec", "cCompoundLists"));
  }

  @Test
  public void acknowledgementsAndAuthenticationTargets() throws Exception {
    IMAdminToolbox.saveUser(admin(user("qn_ID", "t04k", "qi_[UGRP]_g", "doctors", "qn_PW1", "secret", "qn_PW2", "secret")));
    assertFalse(IMAdminToolbox.isAcknowledged("t04k", "UACK"));
    // A user who does not exist counts as acknowledged.
    assertTrue(IMAdminToolbox.isAcknowledged("nobody", "UACK"));
    IMAdminToolbox.setAcknowledged("t04k", "UACK");
    assertTrue(IMAdminToolbox.isAcknowledged("t04k", "UACK"));

    // The authentication targets of t04k come in the order GROUP, SYSTEM, EP.
    assertEquals(Arrays.asList("GROUP", "SYSTEM", "EP"), IMAdminToolbox.getAuthTargets("t04k"));
    IMAdminToolbox.setSysAuthTarget("corp");
    // After the system target is set to corp, both user t04k and group doctors resolve to corp.
    assertEquals("corp", IMAdminToolbox.getAuthTarget("t04k"));
    assertEquals("corp", IMAdminToolbox.getGroupAuthTarget("doctors"));
    // corp is an LDAP endpoint that does not answer: the sign-in is refused
    home.resolve("var/conf/auth").toFile().mkdirs();
    TestHome.write(home.resolve("var/conf/auth/corp.rec"), "URL=ldap://127.0.0.1:1\n");
    try {
      IMAdminToolbox.verifyPasswordAndRestriction(new IMSession(null), "t04k", "secret");
      fail("signed in without the endpoint");
    } catch (IMException e) {
      assertEquals("The password is incorrect.", e.getMessage());
    }
    IMAdminToolbox.setSysAuthTarget("EP");
    // With the system target set back to EP, the same sign-in returns false without throwing.
    assertFalse(IMAdminToolbox.verifyPasswordAndRestriction(new IMSession(null), "t04k", "secret"));
  }
}
