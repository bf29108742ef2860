package mellevex.dicom;

import java.io.File;

import mellevex.util.Helper;

/**
 * Collects studies for another server (DicomMediaCreator.collectStudies). When that fails before
 * collect.done is written, it writes ERROR there, so that the poller stops.
 */
public class RemoteCollectorThread extends Thread {

  private final DicomMediaCreator m_creator;

  public RemoteCollectorThread(DicomMediaCreator creator) {
    super("RemoteCollector " + creator.m_id);
    m_creator = creator;
  }

  /**
   * Throwable is caught, Errors included, so the ERROR marker below is still written and the
   * poller stops.
   */
  public void run() {
    boolean ok = false;
    try {
      ok = m_creator.collectStudies();
    } catch (Throwable t) {
      Helper.ERRORLOG("RemoteCollectorThread", Helper.throwable2String(t));
    }
    // The marker is checked after collectStudies, so one it wrote itself is kept. ERROR is written
    // only on failure with no marker yet.
    File done = new File(m_creator.m_sessionDir, "collect.done");
    if (!ok && !done.exists())
      Helper.writeTextFile(done.getPath(), "ERROR\n");
  }
}
