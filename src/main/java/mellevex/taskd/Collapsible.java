package mellevex.taskd;

import java.util.Properties;

/** A task that is redundant while another task with an equal duplicate id is queued. */
public interface Collapsible {

  /**
   * Read after parseArguments. Within one pass of the queue, the first task with an id runs and
   * later equal ones are dropped.
   */
  TaskDuplicate getDuplicateID(Properties props);
}
