package mellevex.archive;

import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Retrieves studies from the archive: each request is an ARCHIVE_GET_STUDY task of the archive
 * component (&lt;ARCHIVE_HOME&gt;.GetStudy -s "&lt;study&gt;" -d "&lt;archive device&gt;", only queued here), which
 * marks the study's store state StageState=Staged when it is in.
 */
public class ArchiveRetrieve {

  private final IMSession m_session;
  private final IMScriptContext m_context;
  private final boolean m_isAdmin;

  public ArchiveRetrieve(IMSession session, IMScriptContext context, Object x, boolean isAdmin) {
    m_session = session;
    m_context = context;
    m_isAdmin = isAdmin;
  }

  /** Requests each study (key) from its archive device (value); null when all were requested, else the error. */
  public String getStudies(Properties studyToDevice) {
    // Only the last refused request's error is returned; the other studies are still requested.
    String error = null;
    for (String study : studyToDevice.stringPropertyNames()) {
      String device = studyToDevice.getProperty(study);
      // A double quote in study or device would end the quoted argument of the task's command
      // line, so such a request is refused.
      if ((study + device).indexOf('"') >= 0) {
        error = "Invalid archive request for " + study;
        continue;
      }
      m_context.createChildTask("ARCHIVE_GET_STUDY", Helper.convertPathForJavaTask(IMEnvBase.getEnv("ARCHIVE_HOME"))
          + ".GetStudy -s \"" + study + "\" -d \"" + device + "\"", "class");
    }
    return error;
  }
}
