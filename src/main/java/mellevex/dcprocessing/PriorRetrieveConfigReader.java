package mellevex.dcprocessing;

import java.io.File;

import mellevex.util.Configuration;

/** Keeps the prior retrieve settings, loading them again when their file changes; without the file, the defaults. */
public class PriorRetrieveConfigReader {

  private final String m_path;
  private PriorRetrieveConfig m_config = new PriorRetrieveConfig();
  private long m_loadedModified = -1;

  public PriorRetrieveConfigReader(String path) {
    m_path = path;
  }

  public synchronized void checkAndLoad() {
    File file = new File(m_path);
    // lastModified is 0 for a missing file, so a missing file is loaded once (giving the defaults)
    // and not again until it appears.
    long modified = file.lastModified();
    if (modified == m_loadedModified)
      return;
    PriorRetrieveConfig config = new PriorRetrieveConfig();
    config.load(file);
    // The new settings are loaded completely before they replace the old, so getConfiguration
    // never returns half-read ones.
    m_config = config;
    m_loadedModified = modified;
  }

  public synchronized Configuration getConfiguration() {
    return m_config;
  }
}
