package mellevex.imtables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * Relevant prior studies: the studies of the base study's patient (same PID) that are not deleted
 * here (record source LOCAL), then, unless local only, those that the Q/R devices (service ARtv of
 * DEVSERVTBL) hold and this device does not (QR; <tt>$DICOM_HOME/findstudies.sh &lt;device&gt; &lt;PID&gt;</tt>,
 * fields SYUI, DATE, MODY, DSCR, NIMG, PANM and RSRC, the device), then, when there are archive servers,
 * those that they hold and no earlier source does (ARCHIVE; asked the same way, RSRC the archive server
 * as {@link DotcomConfig#getArchiveServers()} names it). Mode 0 and 1 (local only) include
 * the base study itself, mode 2 (auto-retrieve) leaves it out.
 */
public class RelevantResult extends SQLResult {

  private final String m_study;
  private final int m_mode;
  private final boolean m_remote;
  private final List<Properties> m_remoteRows = new ArrayList<Properties>();
  private final List<String> m_remoteSources = new ArrayList<String>();
  private boolean m_localDone = false;
  private int m_remoteRow = -1;

  public RelevantResult(FieldManager fm, TableParams tp, int mode, String[] fields, IMSession session, String study,
      String regID, boolean localOnly) {
    super(fm, tp, new String[] { "SYUI" });
    m_study = study;
    m_mode = mode;
    // Remote sources are searched only when the result is not local-only and the mode is not 1.
    m_remote = !localOnly && mode != 1;
    m_requiredFields = fields;
  }

  /** True when archive servers or enterprise archives are set up (none without a Dotcom configuration). */
  public static boolean hasArchive() {
    DotcomConfig cfg = DotcomConfig.getConfig();
    if (cfg == null)
      return false;
    return !cfg.getArchiveServers().isEmpty() || !cfg.getEnterpriseArchives(false).isEmpty();
  }

  protected String createWhereClause() {
    String wc = super.createWhereClause();
    // Dcstudy_D applies to both branches. The OR keeps the base study even when its PID is null,
    // since PID=NULL never matches.
    String own = "Dcstudy_D='no' AND (PID=(SELECT p.PID FROM " + m_sqlTable + " p WHERE p.STYIUID=?)"
        + (m_mode == 2 ? " AND STYIUID<>?)" : " OR STYIUID=?)");
    // A nonempty inherited clause already holds WHERE, so this one is ANDed to it.
    return wc.length() == 0 ? " WHERE " + own : wc + " AND " + own;
  }

  protected void setQueryParameters(PreparedStatement ps) throws SQLException {
    // Positions 1 and 2 are the subselect and the STYIUID test; both take the base study. They
    // assume the inherited clause binds no parameters before them.
    ps.setString(1, m_study);
    ps.setString(2, m_study);
  }

  public boolean generateResult() {
    boolean ok = super.generateResult();
    // Remote sources are asked only after the local query succeeded.
    if (ok && m_remote)
      findRemoteStudies();
    return ok;
  }

  /** Asks each Q/R device, then each archive server, for the patient's studies that no earlier source holds. */
  private void findRemoteStudies() {
    String pid = null, name = null;
    // Every local UID of the patient is seeded here, deleted ones included, so a study already
    // here is never listed as remote.
    Set<String> local = new HashSet<String>();
    List<String> devices = new ArrayList<String>(), sources = new ArrayList<String>();
    String studies = IMEnvBase.getEnv("STUDYTBL");
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT s.STYIUID, s.PID, s.PNAME FROM " + studies + " s, "
        + studies + " b WHERE b.STYIUID=? AND s.PID=b.PID")) {
      ps.setString(1, m_study);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        local.add(rs.getString(1));
        // All rows share the base study's PID; the name comes from the last row.
        pid = rs.getString(2);
        name = rs.getString(3);
      }
      rs = IMEnv.getDB().createStatement().executeQuery("SELECT DEVICE FROM " + IMEnvBase.getEnv("DEVSERVTBL")
          + " WHERE SERVICE='ARtv'");
      while (rs.next()) {
        devices.add(rs.getString(1));
        sources.add("QR");
      }
    } catch (SQLException e) {
      Helper.ERRORLOG("RelevantResult", "finding the Q/R devices failed: " + e);
      // A failure here means no remote rows at all, archives included.
      return;
    }
    if (hasArchive())
      for (String archive : DotcomConfig.getConfig().getArchiveServers()) {
        devices.add(archive);
        sources.add("ARCHIVE");
      }
    for (int d = 0; d < devices.size(); d++) {
      String device = devices.get(d);
      // Without the base study there is no PID to ask for.
      if (pid == null)
        break;
      RunCommandResult rc = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("DICOM_HOME") + "/findstudies.sh", device, pid });
      if (rc.getExitCode() != 0) {
        Helper.ERRORLOG("RelevantResult", "query of " + device + " failed: " + rc);
        // A failing device is logged and skipped; the others are still asked.
        continue;
      }
      for (String line : rc.getOutput().split("\n")) {
        String[] v = line.split("\t", -1);
        // A line needs SYUI, DATE, MODY, DSCR and NIMG tab-separated; shorter lines, such as the
        // trailing empty one, are skipped. A UID already seen is skipped too, so a Q/R device wins
        // over an archive.
        if (v.length < 5 || !local.add(v[0]))
          continue;
        Properties row = new Properties();
        String[] colids = { "SYUI", "DATE", "MODY", "DSCR", "NIMG" };
        for (int i = 0; i < colids.length; i++)
          row.setProperty(colids[i], v[i]);
        row.setProperty("PANM", name == null ? "" : name);
        row.setProperty("RSRC", device);
        m_remoteRows.add(row);
        m_remoteSources.add(sources.get(d));
      }
    }
  }

  protected boolean nextRow() {
    if (!m_localDone) {
      if (super.nextRow())
        return true;
      m_localDone = true;
    }
    // The cursor stops at the size, so calls after the end do not move it further.
    if (m_remoteRow < m_remoteRows.size())
      m_remoteRow++;
    return m_remoteRow < m_remoteRows.size();
  }

  protected String getFieldValue(String colid, String defValue) {
    if (!m_localDone)
      return super.getFieldValue(colid, defValue);
    // Past the last remote row every field gives its default.
    return m_remoteRow < m_remoteRows.size() ? m_remoteRows.get(m_remoteRow).getProperty(colid, defValue) : defValue;
  }

  public String getRecordSource() {
    if (!m_localDone)
      return "LOCAL";
    // Off any remote row the source reads as QR.
    return m_remoteRow >= 0 && m_remoteRow < m_remoteSources.size() ? m_remoteSources.get(m_remoteRow) : "QR";
  }

  /**
   * The remote rows are kept; only the cursors rewind.
   */
  public boolean reset() {
    m_localDone = false;
    m_remoteRow = -1;
    return super.reset();
  }

  public int countAll() {
    return super.countAll() + m_remoteRows.size();
  }

  /** Puts the cursor on row <tt>index</tt> (0-based); false when there is no such row. */
  public boolean setCurrentRow(int index) {
    // Local rows come first, then remote ones: with 3 local and 2 remote rows, index 4 is remote
    // row 1.
    int local = super.countAll();
    try {
      if (index >= 0 && index < local) {
        m_localDone = false;
        // ResultSet.absolute is 1-based.
        return m_rs != null && m_rs.absolute(index + 1);
      }
    } catch (SQLException e) {
      return false;
    }
    if (index < local || index - local >= m_remoteRows.size())
      return false;
    m_localDone = true;
    m_remoteRow = index - local;
    return true;
  }
}
