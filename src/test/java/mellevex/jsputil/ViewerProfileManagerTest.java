/*
 * Exercises ViewerProfileManager on INI profiles kept under users/<name> in a test home chosen
 * once in setUpClass. Each test writes the files it needs with profile() or TestHome.write, builds
 * a manager for a user name and then checks either the parsed blocks or the files on disk. The
 * actions checked are a write, a copy to other users, or a request served to the viewer. Tests
 * share the users folder, but each uses its own user names, so one test's files do not reach
 * another; SOURCE is the common source profile.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import mellevex.TestHome;
import mellevex.imsession.IMSession;

public class ViewerProfileManagerTest {

  /**
   * Set once in setUpClass; users is home/data/users, the parent of every per-user profile folder.
   */
  static Path home, users;

  /**
   * In SavedLayouts the escapes \( \) \- read back as [ ] =, so hp1 becomes modality[MR CT]
   * grid=2. The Rules value is one length-prefixed triple: 2 MR, 3 vp1, 3 hp1, which
   * getMatchingRules returns as key [MR, hp1] with value vp1.
   */
  static final String SOURCE = "[UserSpecific]\nName=Source\n[Rules]\nRules=2 MR3 vp13 hp1\nClusters=c\n"
      + "[SavedLayouts]\nhp1=modality\\(MR CT\\) grid\\-2\n~hidden=x\n[EnumAllLayouts]\nEnum=stale\n"
      + "[General]\nZoom=2\n[PrintPanelSrv]\nActionMacros=B;\nPrintTemplates=<PT v=\"1\"><t n=\"a\">new</t><t n=\"c\">c</t></PT>\n";

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("viewerprofile");
    users = home.resolve("data/users");
  }

  /**
   * Creates the user's folder and writes profile.ini only when text is given, so a null text gives
   * a user with a folder but no profile.
   */
  static Path profile(String user, String text) throws Exception {
    Path p = users.resolve(user + "/profile.ini");
    Files.createDirectories(p.getParent());
    if (text != null)
      TestHome.write(p, text);
    return p;
  }

  @Test
  public void aSavedProfileKeepsEscapesMarkAndRegeneratesTheLayoutList() throws Exception {
    Path p = profile("edit", SOURCE);
    ViewerProfileManager vpm = new ViewerProfileManager("edit");
    assertTrue(vpm.profileExists);
    assertEquals("modality[MR CT] grid=2", vpm.getSettingsForBlock("SavedLayouts").get("hp1"));
    // Setting a block that the profile lacks fails rather than adding the block.
    assertFalse(vpm.setSettingForBlock("Missing", new ViewerProfileManager.PropertyMap()));
    // The # in this value is written escaped as \+, as the expected file shows.
    vpm.getSettingsForBlock("General").put("Title", "a#b");
    vpm.removeUserSensitiveData();
    // Only the named blocks are kept, and UserSpecific, Rules and PrintPanelSrv disappear. The
    // kept blocks stay in the order of the source file, not of this array.
    vpm.cropBlocks(new String[] { "SavedLayouts", "General", "EnumAllLayouts" });
    assertTrue(vpm.writeProfile());
    // The written file starts with the MODSTRING line and keeps the SavedLayouts escapes as read.
    // EnumAllLayouts is rebuilt from the SavedLayouts keys, hp1 and ~hidden, each followed by an
    // escaped \n, replacing the stale value.
    assertEquals(ViewerProfileManager.MODSTRING + "\n[SavedLayouts]\nhp1=modality\\(MR CT\\) grid\\-2\n~hidden=x\n"
        + "[EnumAllLayouts]\nEnum=hp1\\n~hidden\\n\n[General]\nZoom=2\nTitle=a\\+b\n", TestHome.read(p));
    // The content from before the write is kept beside the profile as profile.ini.bak.
    assertEquals(SOURCE, TestHome.read(users.resolve("edit/profile.ini.bak")));
    assertTrue(TestHome.read(home.resolve("log/proliferate.log")).contains("-f " + p));
  }

  @Test
  public void rulesAreReadAndWrittenAsLengthPrefixedTriples() throws Exception {
    profile("rules", "[Rules]\nRules=2 MR3 vp13 hp17 Default3 vp2\n");
    ViewerProfileManager vpm = new ViewerProfileManager("rules");
    // Parsing gives 2 MR, 3 vp1, 3 hp1, then 7 Default, 3 vp2 with no third part. The whole string
    // is rejected with null rather than returning the one complete rule.
    assertNull(vpm.getMatchingRules()); // a cut-off rule string
    Map<String[], String> rules = new LinkedHashMap<String[], String>();
    rules.put(new String[] { "MR", "hp1" }, "vp1");
    rules.put(new String[] { "CT", "hp1" }, "vp1"); // same protocol and view: written once
    rules.put(new String[] { "Default", "Default" }, "vp2");
    assertTrue(vpm.setMatchingRules(rules));
    // Each rule is written as modality, the map's value, then the second key part, each preceded
    // by its length: MR, vp1, hp1, then Default, vp2, Default.
    assertEquals("2 MR3 vp13 hp17 Default3 vp27 Default", vpm.getSettingsForBlock("Rules").get("Rules"));
    Map.Entry<String[], String> first = vpm.getMatchingRules().entrySet().iterator().next();
    assertEquals("[MR, hp1]=vp1", Arrays.toString(first.getKey()) + "=" + first.getValue());
    profile("norules", "[General]\nZoom=1\n");
    // With no Rules block in the profile there is nowhere to store rules, so the call fails.
    assertFalse(new ViewerProfileManager("norules").setMatchingRules(rules));
  }

  @Test
  public void copyingGivesNewUsersTheProfileAndMergesIntoOthers() throws Exception {
    profile("source", SOURCE);
    profile("new", null);
    profile("old", "[UserSpecific]\nName=Old\n[Rules]\nRules=2 CT3 old3 hp12 CT3 vp23 hp2\n"
        + "[SavedLayouts]\nhp2=b\n[General]\nZoom=1\nGrid=on\n[PrintPanelSrv]\nActionMacros=A;\n"
        + "PrintTemplates=<PT v=\"1\"><t n=\"a\">old</t><t n=\"b\">b</t></PT>\n[Other]\nx=1\n");
    ViewerProfileManager vpm = new ViewerProfileManager("source");
    // Returns the targets it could not update. Only nofolder, which has no user folder, is listed,
    // while new, a folder without profile.ini, receives a copy.
    assertEquals(Arrays.asList("nofolder"), vpm.updateProfile(new String[] { "new", "old", "nofolder" }, false));
    // A copy to a new user leaves out the source's UserSpecific block.
    assertNull(new ViewerProfileManager("new").getSettingsForBlock("UserSpecific"));
    assertEquals("2", new ViewerProfileManager("new").getSettingsForBlock("General").get("Zoom"));
    ViewerProfileManager old = new ViewerProfileManager("old");
    assertEquals("Old", old.getSettingsForBlock("UserSpecific").get("Name"));
    // The target's rule CT, old, hp1 is dropped and its CT, vp2, hp2 rule is kept. The source's
    // MR, vp1, hp1 rule is then appended.
    assertEquals("2 CT3 vp23 hp22 MR3 vp13 hp1", old.getSettingsForBlock("Rules").get("Rules"));
    // Layouts are united with the target's first. In General the source's Zoom wins while the
    // target's own Grid stays.
    assertEquals("{hp2=b, hp1=modality[MR CT] grid=2, ~hidden=x}", old.getSettingsForBlock("SavedLayouts").toString());
    assertEquals("{Zoom=2, Grid=on}", old.getSettingsForBlock("General").toString());
    // ActionMacros are joined, the target's first. PrintTemplates are merged per n attribute: the
    // source's a replaces the target's, the target's b is kept and c is added.
    assertEquals("A;B;", old.getSettingsForBlock("PrintPanelSrv").get("ActionMacros"));
    assertEquals("<PT v=\"1\"><t n=\"a\">new</t><t n=\"b\">b</t><t n=\"c\">c</t></PT>",
        old.getSettingsForBlock("PrintPanelSrv").get("PrintTemplates"));
    // A block that only the target has is left as it was.
    assertEquals("{x=1}", old.getSettingsForBlock("Other").toString());
  }

  @Test
  public void forcedCopiesOverwriteRulesAndFullBlockOverwriteHoldsForEveryTarget() throws Exception {
    // FullBlockOverwrite=1 in the source's PrintPanelSrv makes that block replace the target's
    // whole block, so Paper=A4 is lost; the flag itself is not copied.
    profile("full", "[Rules]\nRules=2 MR3 vp13 hp1\nClusters=c\n[PrintPanelSrv]\nFullBlockOverwrite=1\nActionMacros=B;\n");
    for (String user : new String[] { "t1", "t2" })
      profile(user, "[General]\nZoom=1\n[PrintPanelSrv]\nActionMacros=A;\nPaper=A4\n");
    ViewerProfileManager vpm = new ViewerProfileManager("full");
    assertTrue(vpm.updateProfile(new String[] { "t1", "t2" }, false).isEmpty());
    // Checked for both targets, so the overwrite applies to each one in the list and not just the
    // first.
    for (String user : new String[] { "t1", "t2" })
      assertEquals("{ActionMacros=B;}", new ViewerProfileManager(user).getSettingsForBlock("PrintPanelSrv").toString());
    profile("t3", "[General]\nZoom=1\n");
    // With force true, a target that had no Rules block gets the source's whole Rules block,
    // Clusters included.
    assertTrue(vpm.updateProfile("t3", true));
    assertEquals("{Rules=2 MR3 vp13 hp1, Clusters=c}", new ViewerProfileManager("t3").getSettingsForBlock("Rules").toString());
  }

  @Test
  public void aProfileUnderItsOwnNameIsSavedUnderThatName() throws Exception {
    Path main = profile("named", "[General]\nZoom=1\n");
    TestHome.write(users.resolve("named/other.ini"), "[General]\nZoom=2\n");
    // The second argument names another file in the user folder; writeProfile goes back to that
    // file and leaves profile.ini alone.
    ViewerProfileManager vpm = new ViewerProfileManager("named", "other.ini");
    vpm.getSettingsForBlock("General").put("Zoom", "3");
    assertTrue(vpm.writeProfile());
    assertEquals(ViewerProfileManager.MODSTRING + "\n[General]\nZoom=3\n", TestHome.read(users.resolve("named/other.ini")));
    assertEquals("[General]\nZoom=1\n", TestHome.read(main));
  }

  @Test
  public void aSourceWithoutRulesKeepsTheTargetsRules() throws Exception {
    profile("learner", "[Rules]\nHangingProtocolLearning=1\n[General]\nZoom=2\n");
    profile("ruled", "[Rules]\nRules=2 CT3 vp23 hp2\n");
    ViewerProfileManager vpm = new ViewerProfileManager("learner");
    // The source's Rules block has no Rules key, so neither a plain nor a forced copy replaces the
    // target's rules.
    assertTrue(vpm.updateProfile("ruled", false));
    assertTrue(vpm.updateProfile("ruled", true));
    assertEquals("2 CT3 vp23 hp2", new ViewerProfileManager("ruled").getSettingsForBlock("Rules").get("Rules"));
  }

  @Test
  public void theViewerGetsItsProfileByCookieAndStoresFilesInItsFolder() throws Exception {
    IMSession session = new IMSession(null);
    // Signs in as doc. The profile is then looked up in doc's folder, with the #doctors folder
    // giving the group profile.
    session.login("doc", "doc", null);
    Path group = users.resolve("#doctors/profile.ini");
    Files.createDirectories(group.getParent());
    TestHome.write(group, ViewerProfileManager.MODSTRING + "\n[General]\nZoom=3\n");
    Files.deleteIfExists(users.resolve("doc/profile.ini"));
    // With false there is no fallback, so a missing user file gives the empty string.
    assertEquals("", ViewerProfileManager.getUserProfileData(session, "profile.ini", false));
    // With true the group's profile is served instead, without the MODSTRING line and with each \n
    // turned into \r\n.
    assertEquals("[General]\r\nZoom=3\r\n", ViewerProfileManager.getUserProfileData(session, "profile.ini", true));
    assertEquals("[General]\nZoom=3\n", TestHome.read(group)); // the mark is cleared on the group's file
    assertEquals("[General]\r\nZoom=3\r\n", ViewerProfileManager.getGroupProfileData(session, "profile.ini"));
    // A file in the user's own folder that carries the mark is likewise rewritten without it when
    // read.
    TestHome.write(profile("doc", null).resolveSibling("viewer.ini"), ViewerProfileManager.MODSTRING + "\n[General]\nZoom=4\n");
    ViewerProfileManager.getUserProfileData(session, "viewer.ini", false);
    assertEquals("[General]\nZoom=4\n", TestHome.read(users.resolve("doc/viewer.ini")));
    assertEquals("OK", ViewerProfileManager.writeUserProfileXML(session, "viewer.xml", "<v/>"));
    assertEquals("<v/>", ViewerProfileManager.getUserProfileData(session, "viewer.xml", false));
    // A name that leaves the user folder through .. is refused with this message, and no file is
    // written.
    assertEquals("ERROR: Invalid profile name", ViewerProfileManager.writeUserProfileXML(session, "../admin/profile.ini", "x"));
    assertFalse(Files.exists(users.resolve("admin/profile.ini")));
  }

  @Test
  public void theViewerXmlHoldsLayoutsRulesAndTheUnitedSpeechMikeLists() throws Exception {
    profile("xml", SOURCE);
    Path defaults = home.resolve("speechmike.properties");
    TestHome.write(defaults, "Record=start,stop\nRewind=rewind\n");
    TestHome.write(home.resolve("var/conf/speechmike.cfg"), "Record=stop,pause\nOnlyHere=x\n");
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("config");
    doc.appendChild(root);
    // createXML adds one element for the user as root's first child. Its text joins hp1, the
    // modalities MR,CT of that layout, the layout itself, and then the Rules and Clusters values.
    new ViewerProfileManager("xml").createXML(doc, root);
    // Unites the defaults file with speechmike.cfg from var/conf in the home.
    ViewerProfileManager.addSpeechMikeList(defaults.toString(), "speechmike.cfg", doc, root);
    Element user = (Element) root.getFirstChild();
    assertEquals("hp1MR,CTmodality[MR CT] grid=2" + "2 MR3 vp13 hp1c", user.getTextContent());
    assertEquals("HP", user.getElementsByTagName("HPs").item(0).getFirstChild().getNodeName());
    // Record keeps the defaults' values in order and appends only the new value, pause. A key
    // found only in the cfg file, OnlyHere, is not added.
    assertEquals("start,stop,pause", root.getElementsByTagName("Record").item(0).getTextContent());
    assertEquals(0, root.getElementsByTagName("OnlyHere").getLength());
    // getSpeechMikeList gives the same united lists as key=value lines ending in \r\n.
    assertTrue(ViewerProfileManager.getSpeechMikeList(defaults.toString(), "speechmike.cfg").contains("Record=start,stop,pause\r\n"));
  }
}
