package mellevex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;

/**
 * Queues tasks for the task daemon (mellevex.taskd.TaskDaemon): one file <tt>&lt;TASKS&gt;/&lt;time&gt;-&lt;pid&gt;-&lt;n&gt;.task</tt>
 * a task, written under another name and renamed into place, so web requests, RMI calls and tasks
 * in several processes can queue at once. The daemon runs the files in the order of their names.
 */
public class CreateTaskFile {

  /** Queues a task that belongs to no job. */
  public static void createTaskFileNative(String taskType, String command, String kind) throws IOException {
    // No extra, user or description, so the daemon describes it by its display name.
    createTaskFile(taskType, command, kind, null, null, null);
  }

  public static File createTaskFile(String taskType, String command, String kind, String extra, String user,
      String description) throws IOException {
    Properties task = new Properties();
    // Properties rejects null values, so type, command and kind must not be null.
    task.setProperty("TYPE", taskType);
    task.setProperty("COMMAND", command);
    task.setProperty("KIND", kind);
    if (extra != null)
      task.setProperty("EXTRA", extra);
    if (user != null)
      task.setProperty("USER", user);
    if (description != null)
      task.setProperty("DESCRIPTION", description);
    // The time is padded to 13 digits and the counter to 6, so names sort by queue order. Pid and
    // counter separate tasks queued in the same millisecond.
    String name = String.format("%013d-%d-%06d", System.currentTimeMillis(), ProcessHandle.current().pid(), Helper.getCounter());
    File file = new File(IMEnvBase.getEnv("TASKS"), name + ".task");
    write(task, file);
    Helper.DEBUG("CreateTaskFile", "queued " + file.getName() + ": " + taskType + " " + command);
    return file;
  }

  /** Writes the task to a temporary file beside <tt>file</tt> and renames it into place. */
  public static void write(Properties task, File file) throws IOException {
    file.getParentFile().mkdirs();
    // The leading dot and the .tmp ending keep the daemon's .task filter from picking up a
    // half-written file.
    File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
    try (OutputStream out = new FileOutputStream(tmp)) {
      task.store(out, null);
    }
    // Beside the target, so the move stays on one file system. Readers see the whole old file or
    // the whole new one; REPLACE_EXISTING lets the daemon rewrite a retried task.
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /** Queues a "class" task by hand: <tt>CreateTaskFile &lt;type&gt; &lt;class&gt; [arguments...]</tt>. */
  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: CreateTaskFile <type> <class> [arguments...]");
      System.exit(2);
    }
    // Rejoined with single spaces. An argument with spaces needs double quotes inside it, since
    // the daemon splits on whitespace.
    String command = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
    System.out.println(createTaskFile(args[0], command, "class", null, null, null));
  }
}
