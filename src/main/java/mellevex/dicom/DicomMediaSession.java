package mellevex.dicom;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.TreeSet;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * A media session: its folder MEDIA_TEMP_DIR/mediasession_&lt;id&gt; holds the session parameters, the
 * collected studies, the logs, the done markers and the media image.
 */
public class DicomMediaSession {

  /** Where the session folders are made: $TMP/media. */
  static File MEDIA_TEMP_DIR = new File(IMEnvBase.getEnv("TMP"), "media");

  RMISubstitute.RMIContext m_context;
  String m_id;
  File m_sessionDir;
  IMProperties m_sessionProperties;

  protected DicomMediaSession(String id) {
    m_id = id;
    // The folder is not created here, only by the constructor for another server.
    m_sessionDir = new File(MEDIA_TEMP_DIR, "mediasession_" + id);
  }

  /** A session collecting for another server: its folder is made at once, so that a status poll finds it. */
  protected DicomMediaSession(RMISubstitute.RMIContext ctx, String id) {
    this(id);
    m_context = ctx;
    // The result is ignored, so a folder that already exists is fine.
    m_sessionDir.mkdirs();
  }

  public String getId() {
    return m_id;
  }

  /** The folder of the session <tt>id</tt>. */
  public static File getSessionDir(String id) {
    // The same path as the constructor builds, so it finds a session's folder without the session
    // object.
    return new File(MEDIA_TEMP_DIR, "mediasession_" + id);
  }

  public enum IncludeReports { AUTO, TRUE, FALSE }

  public enum Status { IN_PROGRESS, COMPLETED, ERROR }

  /** What to put on the media of one study: all of it, or the series and objects named. */
  public static class StudySubSet implements Serializable {
    /**
     * Instances go between servers, so this value must match on both sides.
     */
    private static final long serialVersionUID = 1L;
    private final boolean m_entire;
    private final Collection<String> m_series;
    private final Collection<String> m_objects;

    /** The whole study. */
    public StudySubSet() {
      // The whole study, with empty series and object sets.
      this(true, new TreeSet<String>(), new TreeSet<String>());
    }

    /** The series (series UIDs) and objects (SOP instance UIDs) of the study. */
    public StudySubSet(Collection<String> series, Collection<String> objects) {
      // Copied into sorted sets, so later changes to the caller's collections do not change this
      // one and duplicates are dropped; null throws NullPointerException.
      this(false, new TreeSet<String>(series), new TreeSet<String>(objects));
    }

    private StudySubSet(boolean entire, Collection<String> series, Collection<String> objects) {
      m_entire = entire;
      m_series = series;
      m_objects = objects;
    }

    public boolean includeEntireStudy() {
      return m_entire;
    }

    public Collection<String> getSeries() {
      return m_series;
    }

    public Collection<String> getObjects() {
      return m_objects;
    }
  }

  /** The outcome of a collection on another server. */
  public static class Result implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean m_ok;
    private final String m_error;

    /**
     * The error text is independent of ok and may be null.
     */
    public Result(boolean ok, String error) {
      m_ok = ok;
      m_error = error;
    }

    public boolean isOK() {
      return m_ok;
    }

    public String getErrorMessage() {
      return m_error;
    }
  }
}
