package mellevex.taskd;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashMap;

import mellevex.util.CreateTaskFile;

/**
 * What a task (or code outside any task) queues its child tasks through. It is sent to other
 * devices over RMI, so it holds only the job; the queue is the local one where createChildTask runs.
 */
public class IMScriptContext implements Serializable {

  /** The owner and the description of the job that the tasks belong to. */
  public static class JobInfo implements Serializable {
    final String m_user;
    final String m_displayName;

    public JobInfo(String user, String displayName) {
      m_user = user;
      m_displayName = displayName;
    }
  }

  private final JobInfo m_job;
  /**
   * One id for each child task type; setting a type again replaces its id.
   */
  private final HashMap<String, Integer> m_childIDs = new HashMap<String, Integer>();

  public IMScriptContext(JobInfo job) {
    m_job = job;
  }

  public void createChildTask(String type, String command, String kind) {
    try {
      // No extra. The IOException is rethrown unchecked so callers need no throws clause.
      createChildTask(type, command, kind, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Queues a task of this job; <tt>extra</tt> is stored with it. */
  public void createChildTask(String type, String command, String kind, String extra) throws IOException {
    // A null user or display name is left out of the task file. The daemon then uses the child's
    // display name as the description.
    CreateTaskFile.createTaskFile(type, command, kind, extra, m_job.m_user, m_job.m_displayName);
  }

  public void setChildID(String childTaskType, int id) {
    m_childIDs.put(childTaskType, id);
  }
}
