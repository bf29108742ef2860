/*
 * Runs on its own thread to have a hub device collect studies for a media session and then copy
 * them here. run asks the hub to start collecting, polls its status once a second until it leaves
 * IN_PROGRESS or four hours pass, and only on COMPLETED fetches the hub's studies folder as one
 * zip and unpacks it. rmiGetCollectedFiles is the hub side of that fetch, and both sides use the
 * same mediasession_<id>/studies path under MEDIA_TEMP_DIR. getResult returns the outcome and is
 * null until run returns.
 */
package mellevex.dicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import mellevex.http.RMISubstitute;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

/**
 * Has the owner device of some studies collect them (DicomMediaCreator.rmiCollectStudies), polls
 * it until the collection ends, and fetches the collected files into this server's session
 * folder (studies/).
 */
public class RemoteStudyCollector extends Thread {

  static final long POLL_MSEC = 1000;
  /** A hub whose collection died may never answer COMPLETED or ERROR. */
  static final long TIME_LIMIT_MSEC = 4 * 3600 * 1000L;

  private final RMISubstitute.RMIContext m_ctx;
  private final String m_mediaId;
  private final String m_hub;
  private final TreeMap<String, DicomMediaSession.StudySubSet> m_studies;
  private final IMProperties m_sessionProps;
  private final String m_coercionRules;
  /**
   * Each return of run and any caught Exception sets this; read it only after the thread has
   * ended.
   */
  private DicomMediaSession.Result m_result;

  RemoteStudyCollector(RMISubstitute.RMIContext ctx, String mediaId, String hubDeviceId, TreeMap<String, DicomMediaSession.StudySubSet> studies, IMProperties sessionProps, String coercionRules) {
    m_ctx = ctx;
    m_mediaId = mediaId;
    m_hub = hubDeviceId;
    m_studies = studies;
    m_sessionProps = sessionProps;
    m_coercionRules = coercionRules;
  }

  public void run() {
    try {
      RMISubstitute.invokeThere(m_ctx, m_hub, DicomMediaCreator.class, "rmiCollectStudies", new Object[] { m_mediaId, m_studies, m_sessionProps, m_coercionRules });
      // The deadline starts after rmiCollectStudies returns, so the time of that call is not
      // counted.
      long end = System.currentTimeMillis() + TIME_LIMIT_MSEC;
      DicomMediaSession.Status status = DicomMediaSession.Status.IN_PROGRESS;
      while (status == DicomMediaSession.Status.IN_PROGRESS) {
        if (System.currentTimeMillis() > end) {
          m_result = new DicomMediaSession.Result(false, "E: no answer from " + m_hub + " in time");
          return;
        }
        // Sleeps before each poll, including the first, so an immediate answer is still read after
        // one second.
        Thread.sleep(POLL_MSEC);
        status = (DicomMediaSession.Status) RMISubstitute.invokeThere(m_ctx, m_hub, DicomMediaCreator.class, "rmiGetCollectStatus", new Object[] { m_mediaId });
      }
      // Any status but COMPLETED, such as ERROR, ends with a failed result and fetches nothing.
      if (status != DicomMediaSession.Status.COMPLETED) {
        m_result = new DicomMediaSession.Result(false, "E: " + m_hub + " reports " + status);
        return;
      }
      byte[] zip = (byte[]) RMISubstitute.invokeThere(m_ctx, m_hub, RemoteStudyCollector.class, "rmiGetCollectedFiles", new Object[] { m_mediaId });
      unzip(zip, new File(new File(DicomMediaSession.MEDIA_TEMP_DIR, "mediasession_" + m_mediaId), "studies"));
      m_result = new DicomMediaSession.Result(true, null);
    } catch (Exception e) {
      m_result = new DicomMediaSession.Result(false, "E: " + Helper.throwable2String(e));
    }
  }

  DicomMediaSession.Result getResult() {
    return m_result;
  }

  /** The files collected here for another server (studies/ of the session), as a zip. */
  public static byte[] rmiGetCollectedFiles(RMISubstitute.RMIContext ctx, String mediaId) throws IOException {
    Path studies = new File(new File(DicomMediaSession.MEDIA_TEMP_DIR, "mediasession_" + mediaId), "studies").toPath();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(studies)) {
      // Files.walk also yields the root and its subfolders; only regular files become entries,
      // named relative to studies, e.g. "a/b.dcm".
      for (Path p : (Iterable<Path>) files::iterator) {
        if (!Files.isRegularFile(p))
          continue;
        zip.putNextEntry(new ZipEntry(studies.relativize(p).toString()));
        Files.copy(p, zip);
        zip.closeEntry();
      }
    }
    // Read after the try block has closed the zip stream, so the zip's closing records are already
    // in the bytes.
    return bytes.toByteArray();
  }

  static void unzip(byte[] zip, File dir) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        File f = new File(dir, e.getName());
        // The zip holds no folder entries, so each file's parent folders are made here.
        f.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a second fetch overwrite files; the copy reads the current entry
        // to its end.
        Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
