package mellevex.dcprocessing;

import java.io.File;

import mellevex.util.Helper;

/**
 * Makes the missing files of a stream table in the background, from the given row on, so that the
 * streamer only waits for them. The streamer's retrieve target keeps one file from being made
 * twice.
 */
public class ImgOnDemand implements Runnable {

  private static int s_lastId = 0;

  private final ImageStreamer m_streamer;
  private final ImageStreamer.ImgStreamTable m_table;
  private final int m_startIdx;
  private final int m_id;

  public ImgOnDemand(ImageStreamer s, ImageStreamer.ImgStreamTable table, int startIdx) {
    m_streamer = s;
    m_table = table;
    m_startIdx = startIdx;
    // The ids come from one counter under the class lock, so no two runners share an id.
    synchronized (ImgOnDemand.class) {
      m_id = ++s_lastId;
    }
  }

  public void init() {
    // The id is registered before the thread starts, so any older runner stops at its next row.
    m_streamer.SetOnDemandRunnerID(m_id);
    new Thread(this, "imgondemand").start();
  }

  public void run() {
    for (int i = m_startIdx; i < m_table.numRows; i++) {
      synchronized (m_streamer.ONDEMAND_RUNNER_LOCK) {
        // Checked for every row, so a replaced runner makes at most the file it is already making.
        if (m_streamer.m_nOnDemandRunnerID != m_id)
          return; // a newer runner took over
      }
      ImageStreamer.ImgStreamTableRow row = m_table.rows[i];
      // Rows that are empty, already on disk or being retrieved elsewhere are skipped.
      if (row == null || new File(row.fileName).exists() || !m_streamer.isNotCurrentlyBeingRetrieved(row.fileName))
        continue;
      try {
        String[] levels = row.fileName.split("/");
        // Frame gets the last two path levels: ".../1.2.3/img5.raw" gives "1.2.3/img5.raw".
        if (levels.length > 1)
          new Frame(levels[levels.length - 2] + "/" + levels[levels.length - 1]).checkAndCreateImage();
      } catch (Exception e) {
        Helper.ERRORLOG("IMGONDEMAND " + row.fileName + ": " + e.getMessage());
      } finally {
        // Cleared after every attempt, failed or not.
        m_streamer.setCurrentRetrieveTarget(null);
      }
    }
  }
}
