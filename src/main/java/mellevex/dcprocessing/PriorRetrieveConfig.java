package mellevex.dcprocessing;

import java.io.File;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.FieldManager;
import mellevex.util.Configuration;
import mellevex.util.IMProperties;

/**
 * The prior retrieve settings, <tt>$PRIOR_VAR/priorretrieve.cfg</tt> (rec format): <tt>Fields</tt>, the
 * COLIDs shown for priors (separated by spaces); <tt>AutoRetrieveCount</tt>, how many priors of a study
 * are retrieved (or unaged) automatically, the first in the prior list's order (default 0: none).
 */
public class PriorRetrieveConfig implements Configuration {

  /**
   * Defaults used when the file has no Fields.
   */
  private String[] m_fields = { "DATE", "PANM", "STAT", "MODY", "DSCR", "SYUI", "NIMG" };
  private int m_autoRetrieveCount = 0;

  public boolean load(File file) {
    IMProperties p = new IMProperties();
    // An unreadable file returns false and leaves the defaults.
    if (!p.recReadEx(file.getPath()))
      return false;
    process(file);
    String fields = p.getProperty("Fields");
    // A blank Fields value keeps the default columns.
    if (fields != null && fields.trim().length() > 0)
      m_fields = fields.trim().split("\\s+");
    try {
      m_autoRetrieveCount = Integer.parseInt(p.getProperty("AutoRetrieveCount", "0").trim());
    } catch (NumberFormatException e) {
      // A non-numeric count means no automatic retrieve.
      m_autoRetrieveCount = 0;
    }
    return true;
  }

  public void process(File file) {
  }

  public String[] getFields() {
    return m_fields;
  }

  public int getAutoRetrieveCount() {
    return m_autoRetrieveCount;
  }

  public FieldManager getFieldManager() {
    return IMBaseFieldManager.DEFAULTFIELDMANAGER;
  }
}
