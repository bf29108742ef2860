package mellevex.imtables;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;

/**
 * Relevant prior studies: the studies of the base study's patient (same PID) that are not deleted.
 * Mode 0 and 1 (local only) include the base study itself, mode 2 (auto-retrieve) leaves it out.
 * Every row comes from this device's study table (record source LOCAL).
 */
public class RelevantResult extends SQLResult {

  private final String m_study;
  private final int m_mode;

  public RelevantResult(FieldManager fm, TableParams tp, int mode, String[] fields, IMSession session, String study,
      String regID, boolean localOnly) {
    super(fm, tp, new String[] { "SYUI" });
    m_study = study;
    m_mode = mode;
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
    String own = "Dcstudy_D='no' AND (PID=(SELECT p.PID FROM " + m_sqlTable + " p WHERE p.STYIUID=?)"
        + (m_mode == 2 ? " AND STYIUID<>?)" : " OR STYIUID=?)");
    return wc.length() == 0 ? " WHERE " + own : wc + " AND " + own;
  }

  protected void setQueryParameters(PreparedStatement ps) throws SQLException {
    ps.setString(1, m_study);
    ps.setString(2, m_study);
  }

  /** Puts the cursor on row <tt>index</tt> (0-based); false when there is no such row. */
  public boolean setCurrentRow(int index) {
    try {
      return m_rs != null && index >= 0 && m_rs.absolute(index + 1);
    } catch (SQLException e) {
      return false;
    }
  }
}
