package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A task the daemon ({@link TaskDaemon}) runs: it creates the class named by a queued "class"
 * task, calls parseArguments and then runCommand on the same instance, and cleanup once when the
 * task ends for good.
 */
public abstract class IMScript {

  /** Parses the task's arguments into <tt>props</tt> (or fields); false for bad arguments. */
  protected abstract boolean parseArguments(String[] args, Properties props);

  /** 0: done; 1: failed, try again later; negative: failed for good. <tt>n</tt> is the number of earlier tries. */
  protected abstract int runCommand(Properties props, int n, IMScriptContext ctx) throws Exception;

  /** Called once when the task has ended for good (not between tries, not for a dropped duplicate). */
  protected void cleanup(Properties props) {
  }

  protected String getDisplayName(Properties props) {
    // Also the job description when the queued task has no DESCRIPTION.
    return getClass().getSimpleName();
  }

  protected String getProperty(String name, Properties props) {
    return props.getProperty(name);
  }

  /** The resources the task uses (System.NET, System.CPU, System.DISK). */
  protected List<String> getResources(Properties props) {
    // A new empty list on each call, so callers may add to it.
    return new ArrayList<String>();
  }

  protected String toPrintString(Properties props) {
    // Used in the daemon's log lines once the arguments are parsed.
    return getClass().getName();
  }
}
