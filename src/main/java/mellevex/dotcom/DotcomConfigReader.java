package mellevex.dotcom;

import java.io.File;

import mellevex.imsession.IMEnv;
import mellevex.util.Configuration;
import mellevex.util.Helper;

/** Keeps the current Dotcom configuration, loading it again when its file changes. */
public class DotcomConfigReader {

  private final String m_path;
  private Configuration m_config = null;
  private long m_loadedModified = -1;

  public DotcomConfigReader(String path) {
    m_path = path;
  }

  /** Loads the file when nothing is loaded yet or the file changed; on failure the last good configuration stays. */
  public synchronized void checkAndLoad() {
    File file = new File(m_path);
    // lastModified is 0 for a missing file. After a good load, a deleted file triggers a load
    // attempt on every call; it fails and keeps the old configuration.
    long modified = file.lastModified();
    if (m_config != null && modified == m_loadedModified)
      return;
    try {
      DotcomConfig config = new DotcomConfig();
      // A load that returns false is only logged. Other exceptions than RuntimeException are not
      // caught here.
      if (config.load(file)) {
        m_config = config;
        m_loadedModified = file.lastModified();
      } else
        IMEnv.debugLog("DotcomConfigReader: could not load " + m_path);
    } catch (RuntimeException e) {
      Helper.ERRORLOG("DotcomConfigReader: " + Helper.throwable2String(e));
    }
  }

  public synchronized Configuration getConfiguration() {
    return m_config;
  }
}
