/*
 * Runs one media creator on a thread named after its session id; any throwable from run is logged
 * and handed on as the done-file message.
 */
package mellevex.dicom;

import mellevex.util.Helper;

/** Runs a media session (DicomMediaCreator.run); a failure is written to cdimage.done. */
public class MediaCreatorThread extends Thread {

  private final DicomMediaCreator m_creator;

  public MediaCreatorThread(DicomMediaCreator creator) {
    super("MediaCreator " + creator.m_id);
    m_creator = creator;
  }

  public void run() {
    try {
      m_creator.run();
    } catch (Throwable t) {
      Helper.ERRORLOG("MediaCreatorThread", Helper.throwable2String(t));
      try {
        // String.valueOf makes a null message the text "null".
        m_creator.checkAndCreateDoneFile(String.valueOf(t.getMessage()));
      } catch (Throwable t2) {
        Helper.defaultCatch(t2);
      }
    }
  }
}
