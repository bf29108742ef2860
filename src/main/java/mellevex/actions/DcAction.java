package mellevex.actions;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import mellevex.exception.IMListFileReadException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.WorklistToolbox;
import mellevex.lists.GenericUserList;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;

/**
 * An action that a worklist runs on the studies that enter it. It is on for a list while the
 * marker file <tt>&lt;list&gt;.&lt;SERVERIP&gt;.&lt;fid&gt;</tt> exists in the owner's filter folder; its
 * settings are in <tt>&lt;marker&gt;.cfg</tt>. The marker's <tt>.state</tt> file holds the UIDs of the
 * studies already seen, its <tt>.add</tt> file collects the UIDs the action still has to act on.
 */
public class DcAction {

  private final String m_fid, m_name, m_reqRights;
  protected String m_user, m_list;

  public DcAction(String fid, String name, String reqRights) {
    m_fid = fid;
    m_name = name;
    m_reqRights = reqRights;
  }

  public String getReqRights() {
    return m_reqRights;
  }

  /** The list (<tt>name</tt> or <tt>owner/name</tt>) of <tt>user</tt> the action belongs to. */
  public void setList(String user, String list) {
    int i = list == null ? -1 : list.indexOf('/');
    m_user = i < 0 ? user : list.substring(0, i);
    m_list = i < 0 ? list : list.substring(i + 1);
  }

  public String getFID() {
    return m_fid;
  }

  public String getName() {
    return m_name;
  }

  /** The marker file of the list. */
  public String getMarkerFileName() {
    return getMarkerFileName(m_list);
  }

  private String getMarkerFileName(String list) {
    return GenericUserList.getListFolderName(0, m_user) + "/" + list + "." + IMEnvBase.getEnv("SERVERIP") + "." + m_fid;
  }

  public boolean isEnable() {
    return m_user != null && m_list != null && new File(getMarkerFileName()).exists();
  }

  /** Writes the UIDs now in the list to the <tt>.state.tmp</tt> file. */
  public void generateCurrentStateTmpFile(IMSession session) throws Exception {
    // Only renameStateTmpFile makes this file the state.
    Helper.writeTextFile(getMarkerFileName() + ".state.tmp", String.join("\n", currentStudies(session)) + "\n");
  }

  private Set<String> currentStudies(IMSession session) {
    // A missing list throws instead of yielding an empty set, so it is not taken as a list that
    // was emptied.
    if (!new File(GenericUserList.getListFileName(0, m_user, m_list)).exists())
      throw new IMListFileReadException("list file missing: " + m_user + "/" + m_list);
    // Duplicate UIDs are kept once and in the list's order, which the state file then keeps.
    Set<String> uids = new LinkedHashSet<String>();
    WorklistResult wr = WorklistToolbox.getListContentForAction(session, m_user, m_list);
    while (wr.next())
      uids.add(wr.getValue("SYUI"));
    wr.close();
    return uids;
  }

  /** Adds the studies of the list that are not in the state to the <tt>.add</tt> file, and makes them the state. */
  public void generateAddList(IMSession session) {
    String marker = getMarkerFileName();
    Set<String> now = currentStudies(session);
    // A missing state or add file counts as empty, so on the first run every study of the list
    // goes to .add.
    Set<String> seen = Helper.splitIntoSet(new File(marker + ".state").exists() ? Helper.readTextFile(marker + ".state") : "", "\n");
    StringBuilder add = new StringBuilder(new File(marker + ".add").exists() ? Helper.readTextFile(marker + ".add") : "");
    for (String uid : now)
      if (!seen.contains(uid))
        add.append(uid).append('\n');
    // The .add file is written before the state, so if writing the state fails the next run
    // appends the same UIDs again instead of losing them.
    Helper.writeTextFile(marker + ".add", add.toString());
    Helper.writeTextFile(marker + ".state", String.join("\n", now) + "\n");
  }

  /** Makes the <tt>.state.tmp</tt> file the state. */
  public void renameStateTmpFile(IMSession session) {
    Helper.renameTo(new File(getMarkerFileName() + ".state.tmp"), new File(getMarkerFileName() + ".state"));
  }

  /** Renames the marker and its files to those of the list <tt>newListName</tt>. */
  public void rename(String newListName) throws IOException {
    // The marker first, then its files; missing files are skipped, and the first failed rename
    // throws, leaving the rest under the old name.
    for (String ext : new String[] { "", ".cfg", ".state", ".add" }) {
      File f = new File(getMarkerFileName() + ext);
      if (f.exists() && !Helper.renameTo(f, new File(getMarkerFileName(newListName) + ext)))
        throw new IOException("cannot rename " + f);
    }
  }

  /** Deletes the marker and its files; the marker's path, or null when the action was off. */
  public String delete() throws IOException {
    String marker = getMarkerFileName();
    // Checked before deleting, since the result tells whether the action was on.
    boolean was = new File(marker).exists();
    // Delete results are ignored; files that do not exist are skipped.
    for (String ext : new String[] { "", ".cfg", ".state", ".state.tmp", ".add" })
      new File(marker + ext).delete();
    return was ? marker : null;
  }
}
