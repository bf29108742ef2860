package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Keeps the study rows of the DB-only parent in step with this device: startTask queues the Dotcom
 * component's SyncStudy task (only queued here, like cases.SetStudyPrp).
 */
public class StudySynchronizer {

  /** Queues STUDY_SYNCHRONIZER: &lt;dotcom&gt;.SyncStudy -s "&lt;study&gt;" [-f]; <tt>force</tt> sends the study even when unchanged. */
  public static void startTask(IMScriptContext ctx, String study, boolean force) {
    // For example, study 1.2.3 with force queues <dotcom>.SyncStudy -s "1.2.3" -f, run as a class
    // task.
    ctx.createChildTask("STUDY_SYNCHRONIZER", Helper.convertPathForJavaTask(IMEnvBase.getEnv("DOTCOM_HOME"))
        + ".SyncStudy -s \"" + study + "\"" + (force ? " -f" : ""), "class");
  }
}
