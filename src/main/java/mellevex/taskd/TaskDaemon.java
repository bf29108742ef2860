package mellevex.taskd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext.JobInfo;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

/**
 * The task daemon: runs the "class" tasks queued in TASKS (see CreateTaskFile), oldest first,
 * every TASK_INTERVAL seconds; with <tt>-once</tt> it works through the queue once and ends.
 * A task that returns 0 goes to TASKS/done; 1 keeps it queued for another pass, up to TASK_TRIES
 * tries; a negative return, bad arguments or a throw end it in TASKS/failed. A Collapsible task
 * whose duplicate id equals that of a task queued before it is dropped (to TASKS/done).
 */
public class TaskDaemon {

  public static void main(String[] args) throws InterruptedException {
    // Only the first argument is looked at.
    boolean once = args.length > 0 && "-once".equals(args[0]);
    Helper.DEBUG("TaskDaemon", "started on " + IMEnvBase.getEnv("TASKS"));
    while (true) {
      runQueue();
      if (once)
        return;
      // TASK_INTERVAL is in seconds; a missing or non-numeric value throws and ends the daemon.
      Thread.sleep(1000L * Integer.parseInt(IMEnvBase.getEnv("TASK_INTERVAL")));
    }
  }

  /** Works through the queued tasks once, in the order they were queued. */
  public static void runQueue() {
    // Only .task files. Files being written are named ".<name>.tmp", so they are skipped, and the
    // done and failed folders don't match.
    File[] files = new File(IMEnvBase.getEnv("TASKS")).listFiles((dir, name) -> name.endsWith(".task"));
    // Null when TASKS is missing or can't be listed.
    if (files == null)
      return;
    // Names start with the time zero-padded to 13 digits, so name order is queue order.
    Arrays.sort(files);
    // Fresh each pass: a task is dropped only for an equal id earlier in the same pass.
    Set<TaskDuplicate> queued = new HashSet<TaskDuplicate>();
    for (File file : files)
      runTask(file, queued);
  }

  static void runTask(File file, Set<TaskDuplicate> queued) {
    Properties task = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      task.load(in);
    } catch (IOException e) {
      // The unreadable file stays queued and is tried again on the next pass.
      Helper.defaultCatch(e);
      return;
    }
    // The number of earlier tries; absent means 0.
    int tries = Integer.parseInt(task.getProperty("TRIES", "0"));
    String name = task.getProperty("COMMAND");
    IMScript script = null;
    Properties props = new Properties();
    String result;
    try {
      if (!"class".equals(task.getProperty("KIND")))
        throw new IllegalArgumentException("unknown task kind " + task.getProperty("KIND"));
      String[] words = splitArguments(name);
      // The first word names the class. It needs a no-argument constructor, and a class that is
      // not an IMScript fails the cast, so the task goes to failed.
      script = (IMScript) Class.forName(words[0]).getDeclaredConstructor().newInstance();
      if (!script.parseArguments(Arrays.copyOfRange(words, 1, words.length), props)) {
        result = "bad arguments";
      } else if (script instanceof Collapsible && !queued.add(((Collapsible) script).getDuplicateID(props))) {
        // No cleanup for a dropped duplicate.
        finish(file, task, "done", "dropped: a task with the same duplicate id is queued before it");
        return;
      } else {
        name = script.toPrintString(props);
        JobInfo job = new JobInfo(task.getProperty("USER"), task.getProperty("DESCRIPTION", script.getDisplayName(props)));
        int rc = script.runCommand(props, tries, new IMScriptContext(job));
        // Kept only for a positive return and while tries remain. With TASK_TRIES 3, runs with
        // tries 0 and 1 are kept and the run with tries 2 is final. A value of 1 or less means a
        // single run.
        if (rc > 0 && tries + 1 < Integer.parseInt(IMEnvBase.getEnv("TASK_TRIES"))) {
          task.setProperty("TRIES", String.valueOf(tries + 1));
          // Rewritten in place with the new count; cleanup waits until the task ends.
          CreateTaskFile.write(task, file);
          Helper.DEBUG("TaskDaemon", file.getName() + " " + name + ": returned " + rc + ", kept for another try");
          return;
        }
        // Reached for 0, for a negative return, or for a positive one on the last try.
        result = "returned " + rc + " after " + (tries + 1) + " tries";
        if (rc == 0) {
          cleanup(script, props);
          finish(file, task, "done", result);
          return;
        }
      }
    } catch (Throwable t) {
      Helper.defaultCatch(t);
      result = t.toString();
    }
    // Script is null when the failure came before it was created.
    cleanup(script, props);
    finish(file, task, "failed", result);
    Helper.ERRORLOG("TaskDaemon: " + file.getName() + " " + name + " failed: " + result);
  }

  private static void cleanup(IMScript script, Properties props) {
    // A throwing cleanup is logged so the task is still moved.
    try {
      if (script != null)
        script.cleanup(props);
    } catch (Throwable t) {
      Helper.defaultCatch(t);
    }
  }

  /** Moves the task to TASKS/<folder>, with its result. */
  private static void finish(File file, Properties task, String folder, String result) {
    task.setProperty("RESULT", result);
    try {
      // Same file name under TASKS/done or TASKS/failed; write creates the folder if needed.
      CreateTaskFile.write(task, new File(new File(file.getParentFile(), folder), file.getName()));
    } catch (IOException e) {
      Helper.defaultCatch(e);
    }
    // Deleted whether or not the copy was written, so the task leaves the queue.
    file.delete();
    Helper.DEBUG("TaskDaemon", file.getName() + " " + task.getProperty("COMMAND") + ": " + folder + ", " + result);
  }

  /** Splits on whitespace; double-quoted parts stay together and lose their quotes. */
  static String[] splitArguments(String text) {
    List<String> words = new ArrayList<String>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : text.toCharArray()) {
      if (Character.isWhitespace(c) && !quoted) {
        if (word != null)
          words.add(word.toString());
        word = null;
        continue;
      }
      // Created before the quote check, so "" yields an empty argument. Example: a "b c" x"y z"
      // gives [a, b c, xy z]. An unclosed quote joins the rest of the text. Empty text gives no
      // words, so words[0] throws and the task fails.
      if (word == null)
        word = new StringBuilder();
      if (c == '"')
        quoted = !quoted;
      else
        word.append(c);
    }
    if (word != null)
      words.add(word.toString());
    return words.toArray(new String[0]);
  }
}
