/*
 * Runs worklist features for user doc against .rec filter files in doc's filters folder. Covered
 * are list contents and JSON pages, previous and next study, filter clauses, compound lists and
 * their member references, renaming, list actions, the archive backup and the calc field counter.
 * setUpClass writes the shared lists new, pone, both and userlists/docs, and tests that need more
 * write their own. The deletion test removes the compound list it creates, so other tests see the
 * same member references.
 */
package mellevex.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.actions.UserList;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.FilterClauseToolbox;
import mellevex.jsputil.WorklistToolbox;

public class WorklistTest {

  /**
   * Absolute path of doc's filters folder; a list's file is its name plus .rec under this folder.
   */
  static String filters;

  @BeforeClass
  public static void setUpClass() throws Exception {
    Path home = TestHome.use("worklist");
    filters = home + "/data/users/doc/filters";
    new File(filters + "/userlists").mkdirs();
    list("new", "qf_STAT=NEW\ncSorts=a_PANM\ncFields=PANM\n");
    list("pone", "qf_PAID=P001\n");
    // both is a compound of new and pone, their names joined by a literal backslash-n, with its
    // own descending DATE sort.
    list("both", "cCompoundLists=new\\npone\ncSorts=d_DATE\n");
    list("userlists/docs", "qf_PANM=Doe*\n");
  }

  static void list(String name, String text) throws Exception {
    TestHome.write(new File(filters + "/" + name + ".rec").toPath(), text);
  }

  /** The session of a request with these parameters, signed in as doc. */
  static IMSession session(String... params) throws Exception {
    // params alternate name and value; each value becomes a one-element array, the shape a servlet
    // request's parameter map has.
    Map<String, String[]> map = new HashMap<String, String[]>();
    for (int i = 0; i < params.length; i += 2)
      map.put(params[i], new String[] { params[i + 1] });
    IMSession s = new IMSession(TestHome.request(map, "getServerPort", 8096, "getRequestURI", "/cases/index.jsp"));
    s.setRegID("doc");
    return s;
  }

  /**
   * Drains the result while reading the SYUI of each row, so a result can be read only once.
   */
  static List<String> uids(WorklistResult wr) {
    List<String> l = new ArrayList<String>();
    while (wr.next())
      l.add(wr.getValue("SYUI"));
    return l;
  }

  @Test
  public void aCompoundListShowsTheStudiesOfItsMembersInItsOrder() throws Exception {
    IMSession s = session();
    // both shows all three studies of its members, ordered by its own d_DATE sort, while new alone
    // gives its two in a_PANM order.
    assertEquals(List.of("1.2.3.3", "1.2.3.2", "1.2.3.1"), uids(WorklistToolbox.getListContent(s, "doc", "both", false)));
    assertEquals(List.of("1.2.3.2", "1.2.3.3"), uids(WorklistToolbox.getListContent(s, "doc", "new", false)));
    assertEquals(2, GenericUserList.countListElements(s, new ListDescriptor(0, "doc", "new")));
  }

  @Test
  public void theJSONPagesGoOnFromTheirContext() throws Exception {
    IMSession s = session();
    // Pages hold 2 rows. The first page reports isComplete false and an incrementalContext, which
    // the next call passes back to continue after the rows already sent.
    String page1 = WorklistToolbox.getListJSON(s, "both", null, null, 2);
    assertTrue(page1, page1.contains("\"isComplete\":false") && page1.contains("\"PANM\":\"Roe, Richard\""));
    Matcher m = Pattern.compile("\"incrementalContext\":\"([^\"]*)\"").matcher(page1);
    assertTrue(page1, m.find());
    String page2 = WorklistToolbox.getListJSON(s, "both", null, m.group(1), 2);
    assertTrue(page2, page2.contains("\"SYUI\":\"1.2.3.1\"") && page2.contains("\"isComplete\":true"));
    assertFalse(page2, page2.contains("1.2.3.2"));
    // The third argument narrows the list to P003's studies; dates come in the format shown.
    String found = WorklistToolbox.getListJSON(s, "both", "P003", null, 5);
    assertTrue(found, found.contains("\"DATE\":\"04/01/24  08:00\"") && !found.contains("1.2.3.1"));
    // A missing list gives an error object naming owner/list instead of a page.
    assertEquals("{\"error\":\"The referred list (doc/none) does not exist.\"}", WorklistToolbox.getListJSON(s, "none", null, null, 5));
  }

  @Test
  public void theViewerMovesToTheNeighboursInWorklistOrder() throws Exception {
    // as /cases/index.jsp?PrevNextContext=..&cList=new: the list "new" (STAT NEW) sorted a_PANM
    for (String isPrev : new String[] { "false", "true" }) {
      IMSession s = session("PrevNextContext", "vRoe%5ERichard,v1.2.3.2", "cList", "new", "isPrev", isPrev);
      // The list descriptor is processed and the list expanded before the lookup, as for the
      // viewer's own request.
      s.imRequest.getListDescriptor().process(0, s.regID, s.imRequest);
      s.imRequest.expandList();
      assertEquals("false".equals(isPrev) ? "1.2.3.3" : null, WorklistToolbox.getPrevNextStudy(s, null));
    }
  }

  @Test
  public void aListInASubfolderGivesItsOwnFilter() throws Exception {
    session();
    // The * in qf_PANM becomes % in a LIKE pattern, with | as the escape character.
    assertEquals(" AND (PNAME LIKE 'Doe%' ESCAPE '|')", FilterClauseToolbox.getFilterClause(filters + "/userlists/docs.rec"));
    // a bare member after one of another owner is the list owner's
    new File(filters + "/../../admin/filters").mkdirs();
    list("../../admin/filters/ct", "qf_MODY=CT\n");
    // ct is read from admin's folder and new from doc's, so both filters enter the clause.
    list("mixed", "cCompoundLists=admin/ct\\nnew\n");
    String clause = FilterClauseToolbox.getFilterClause(filters + "/mixed.rec");
    assertTrue(clause, clause.contains("CT") && clause.contains("NEW"));
  }

  @Test
  public void aMemberOfACompoundListIsDeletableOnlyAfterTheCompoundList() throws Exception {
    // In the request the member names are separated by a semicolon.
    IMSession s = session("cList", "pair", "cCompoundLists", "new;pone", "cSorts", "a_PANM");
    UserList pair = new UserList();
    pair.setUser("doc");
    pair.setList("pair");
    pair.save(0, s.imRequest, s);
    // Saving pair records it in each member's CONTAINERLISTS property.
    assertEquals("doc/pair", GenericUserList.getProperty(0, "doc", "pone", GenericUserList.CONTAINERLISTS));
    UserList pone = new UserList();
    pone.setUser("doc");
    pone.setList("pone");
    try {
      // Deleting a list that a compound list still names throws and leaves its file in place.
      pone.delete(s, true);
      fail("deleted a member");
    } catch (IMGeneralException e) {
      assertTrue(new File(filters + "/pone.rec").exists());
    }
    pair.delete(s, true);
    // Once pair is gone, pone has no container and may be deleted.
    assertTrue(GenericUserList.isDeletable(0, "doc", "pone"));
    // saved again without a member: that member loses its reference, the others keep one
    pair.save(0, s.imRequest, s);
    pair.save(0, session("cList", "pair", "cCompoundLists", "new").imRequest, s);
    assertTrue(GenericUserList.isDeletable(0, "doc", "pone"));
    assertEquals("doc/pair", GenericUserList.getProperty(0, "doc", "new", GenericUserList.CONTAINERLISTS));
    // Deleted at the end so the shared lists keep no container reference.
    pair.delete(s, true);
  }

  @Test
  public void aListWhoseNameIsInTheExtensionIsRenamed() throws Exception {
    // The name c also occurs in the .rec extension; the rename must change only the name, giving
    // cnew.rec.
    list("c", "qf_STAT=NEW\n");
    UserList c = new UserList();
    c.setUser("doc");
    c.setList("c");
    c.rename("cnew", session());
    assertTrue(new File(filters + "/cnew.rec").exists());
  }

  @Test
  public void aListIsSavedWithoutASessionAndRenamedThoughAMemberIsGone() throws Exception {
    UserList solo = new UserList();
    solo.setUser("doc");
    solo.setList("solo");
    // Saved from the request alone, without the session argument; the qf_PAID parameter becomes a
    // property of the list.
    solo.save(0, session("cList", "solo", "qf_PAID", "P002").imRequest);
    assertEquals("P002", GenericUserList.getProperty(0, "doc", "solo", "qf_PAID"));
    list("lost", "cCompoundLists=gone\n");
    UserList lost = new UserList();
    lost.setUser("doc");
    lost.setList("lost");
    // lost names a member, gone, that has no file; the rename still succeeds.
    lost.rename("found", session());
    assertTrue(new File(filters + "/found.rec").exists());
    try {
      // Renaming onto an existing list throws IOException and leaves found.rec unchanged.
      solo.rename("found", session());
      fail("renamed onto another list");
    } catch (IOException e) {
      assertEquals("cCompoundLists=gone\n", TestHome.read(new File(filters + "/found.rec").toPath()));
    }
  }

  @Test
  public void anActionQueuesTheStudiesThatEnterItsList() throws Exception {
    IMSession s = session("cList", "new", "ActionApplyForward", "Yes");
    // Marker file for an action on list new. The studies it queues are written to the same name
    // with .add appended.
    String marker = filters + "/new.127.0.0.1.fwd";
    TestHome.write(new File(marker).toPath(), "");
    UserList ul = new UserList();
    ul.setUser("doc");
    ul.setList("new");
    ul.setListUserRights("V");
    assertTrue(ul.isMatching("1.2.3.2"));
    assertFalse(ul.isMatching("1.2.3.1"));
    assertTrue(ul.updateActions(s.imRequest, s));
    // Running the actions a second time queues nothing new, so each matching study appears once in
    // the .add file.
    assertTrue(ul.updateActions(s.imRequest, s));
    assertEquals("1.2.3.2\n1.2.3.3\n", TestHome.read(new File(marker + ".add").toPath()));
  }

  @Test
  public void replacingTheArchiveListBacksItUpWithItsMembers() throws Exception {
    IMSession s = session();
    // The @system folder sits beside the user folders, two levels above doc's filters folder.
    String sys = new File(filters).getParentFile().getParent() + "/@system/filters";
    new File(sys).mkdirs();
    TestHome.write(new File(sys + "/old.rec").toPath(), "qf_STAT=READ\n");
    TestHome.write(new File(sys + "/.archive.rec").toPath(), "cCompoundLists=old\n");
    // Removes .archive.rec and writes a backup ending in .created.rec, with a header naming the
    // signed-in user. Its member is copied beside the backup as a .comp0.rec file, which the
    // backup's cCompoundLists points to.
    UserList.backupArchiveList(s);
    assertFalse(new File(sys + "/.archive.rec").exists());
    File[] backups = new File(sys + "/backup").listFiles((d, n) -> n.endsWith(".created.rec"));
    assertEquals(1, backups.length);
    String backup = TestHome.read(backups[0].toPath());
    String comp = backups[0].getAbsolutePath().replace(".rec", ".comp0.rec");
    assertTrue(backup, backup.startsWith("# this filter was replaced by doc at ") && backup.contains("cCompoundLists=" + comp));
    assertEquals("qf_STAT=READ\n", TestHome.read(new File(comp).toPath()));
  }

  @Test
  public void theCalcFieldCounterIsKeptPerListType() throws Exception {
    // The counter is kept per list type: type 3 returns what was set, and the unset type 17 gives
    // -1.
    GenericUserList.setNextCalcField(3, 7);
    assertEquals(7, GenericUserList.getNextCalcField(3));
    assertEquals(-1, GenericUserList.getNextCalcField(17));
  }
}
