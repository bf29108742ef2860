/*
 * Drives TaskDaemon.runQueue over task files in the taskd home's var/tasks, using the nested
 * Script as the task class so that each parse, run and cleanup is recorded in the shared events
 * list. setUp empties the queue, done and failed folders and the list before each test. Each test
 * queues tasks through CreateTaskFile or an IMScriptContext, runs the queue, then checks the order
 * of events, the folder each task ends in and its RESULT property. The cases are unquoted
 * arguments and child tasks, retries of a task returning 1, the ways a task fails, and dropping a
 * Collapsible duplicate.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.taskd.IMScriptContext.JobInfo;
import mellevex.util.CreateTaskFile;
import mellevex.util.GetOpt;

public class TaskDaemonTest {

  static Path tasks;
  /**
   * Shared by every Script instance the daemon creates and by the tests; setUp clears it so each
   * test sees only its own runs.
   */
  static List<String> events = new ArrayList<String>();

  /** -r rc: return it; -k key: duplicate id; -t: throw; -c: queue a child task. */
  public static class Script extends IMScript implements Collapsible {
    protected boolean parseArguments(String[] args, Properties props) {
      events.add("parse " + Arrays.asList(args));
      // Each option found is stored under its letter; t and c are only tested for presence, so the
      // value stored with them is not used.
      GetOpt opt = new GetOpt(args, "r:k:tc");
      for (String o; (o = opt.getNextOption()) != null;)
        props.setProperty(o, String.valueOf(opt.getArgument()));
      // A non-zero error count rejects the task: both -x and a -r with no value end in failed with
      // RESULT bad arguments and never reach runCommand.
      return opt.getError() == 0;
    }

    /**
     * n counts the earlier tries: five runs of a task returning 1 record run 0 through run 4.
     */
    protected int runCommand(Properties props, int n, IMScriptContext ctx) {
      events.add("run " + n);
      if (props.containsKey("t"))
        throw new IllegalStateException("thrown");
      if (props.containsKey("c"))
        ctx.createChildTask("CHILD", "mellevex.taskd.TaskDaemonTest$Script -r 0", "class");
      // The return code picks the outcome: 0 ends in done, 1 is tried again, -1 fails at once, as
      // the tests below show.
      return Integer.parseInt(props.getProperty("r"));
    }

    public TaskDuplicate getDuplicateID(Properties props) {
      // Equal ids make a task queued later collapse into an earlier one; the collapse test gives
      // two tasks the key a.
      return new TaskDuplicate(props.getProperty("k", toString()), 0);
    }

    protected void cleanup(Properties props) {
      events.add("cleanup");
    }
  }

  @BeforeClass
  public static void setUpClass() throws Exception {
    tasks = TestHome.use("taskd").resolve("var/tasks");
  }

  @Before
  public void setUp() {
    events.clear();
    // The empty name is var/tasks itself, which holds the waiting tasks; done and failed hold
    // finished ones.
    for (String dir : new String[] {"", "done", "failed"})
      for (File f : listed(dir))
        f.delete();
  }

  static File[] listed(String dir) {
    // listFiles gives null when the folder does not exist, and that becomes an empty array so
    // counts read 0.
    File[] files = tasks.resolve(dir).toFile().listFiles(File::isFile);
    return files == null ? new File[0] : files;
  }

  static String queue(String args) throws Exception {
    // Only the file name is returned, since a finished task keeps its name when it moves to done
    // or failed.
    return CreateTaskFile.createTaskFile("TEST", "mellevex.taskd.TaskDaemonTest$Script " + args, "class", null, null, null).getName();
  }

  static String resultOf(String dir, String name) throws Exception {
    return resultIn(tasks.resolve(dir).resolve(name));
  }

  @Test
  public void queuedTasksRunWithUnquotedArgumentsAndQueueChildrenOfTheirJob() throws Exception {
    // Queued through a job context, so the task file carries that job's user and description; the
    // quoted -k value holds a space.
    new IMScriptContext(new JobInfo("anna", "Deleting study")).createChildTask("TEST",
        "mellevex.taskd.TaskDaemonTest$Script -r 0 -c -k \"1.2 3\"", "class");
    // The native form passes -r0 as one word; GetOpt still reads 0 as the argument of r.
    CreateTaskFile.createTaskFileNative("TEST", "mellevex.taskd.TaskDaemonTest$Script -r0", "class");
    TaskDaemon.runQueue();
    // The events show the quotes removed, 1.2 3 kept as one argument, and each task cleaned up
    // after its run.
    assertEquals(Arrays.asList("parse [-r, 0, -c, -k, 1.2 3]", "run 0", "cleanup", "parse [-r0]", "run 0", "cleanup"), events);
    assertEquals(2, listed("done").length);
    File[] child = listed("");
    // The only task still waiting is the child, which took USER and DESCRIPTION from the job of
    // the task that queued it.
    assertEquals(1, child.length);
    String text = TestHome.read(child[0].toPath());
    assertTrue(text, text.contains("USER=anna") && text.contains("DESCRIPTION=Deleting study") && text.contains("TYPE=CHILD"));
  }

  @Test
  public void aTaskReturningOneIsTriedAgainUpToTheLimitThenCleanedUpOnce() throws Exception {
    String name = queue("-r 1");
    // Each pass runs the task once; it stays in the queue and out of failed until the fifth try.
    for (int i = 0; i < 5; i++) {
      assertEquals(0, listed("failed").length);
      TaskDaemon.runQueue();
    }
    assertEquals(Arrays.asList("parse [-r, 1]", "run 0", "parse [-r, 1]", "run 1", "parse [-r, 1]", "run 2",
        "parse [-r, 1]", "run 3", "parse [-r, 1]", "run 4", "cleanup"), events);
    // After the fifth return of 1 the task fails with this RESULT, and cleanup runs only then,
    // once.
    assertEquals("returned 1 after 5 tries", resultOf("failed", name));
    assertEquals(0, listed("").length);
  }

  @Test
  public void badArgumentsAThrowOrANegativeReturnEndTheTaskAsFailed() throws Exception {
    String badOption = queue("-r 0 -x");
    String missingArgument = queue("-r");
    String thrown = queue("-r 0 -t");
    String negative = queue("-r -1");
    // A command naming a class that cannot be loaded fails with a ClassNotFoundException result;
    // since it is no Script, it adds no events.
    String unknownClass = CreateTaskFile.createTaskFile("TEST", "cases.SetStudyPrp -s \"1.2\"", "class", null, null, null).getName();
    TaskDaemon.runQueue();
    assertEquals("bad arguments", resultOf("failed", badOption));
    assertEquals("bad arguments", resultOf("failed", missingArgument));
    assertEquals("java.lang.IllegalStateException: thrown", resultOf("failed", thrown));
    assertEquals("returned -1 after 1 tries", resultOf("failed", negative));
    assertTrue(resultOf("failed", unknownClass).startsWith("java.lang.ClassNotFoundException"));
    // Four cleanups for the four Script tasks: cleanup runs even when the arguments were rejected
    // or runCommand threw.
    assertEquals(4, events.stream().filter("cleanup"::equals).count());
    assertEquals(0, listed("").length);
  }

  @Test
  public void aCollapsibleTaskQueuedAfterAnEqualOneIsDroppedWithoutCleanup() throws Exception {
    // Returns 1, so it stays queued for a retry without cleanup; the second a-task, equal to it,
    // is parsed only to get its id and is then dropped with a RESULT starting with dropped, never
    // run or cleaned up.
    queue("-r 1 -k a");
    String duplicate = queue("-r 0 -k a");
    queue("-r 0 -k b");
    TaskDaemon.runQueue();
    assertEquals(Arrays.asList("parse [-r, 1, -k, a]", "run 0", "parse [-r, 0, -k, a]", "parse [-r, 0, -k, b]", "run 0", "cleanup"), events);
    assertTrue(resultOf("done", duplicate).startsWith("dropped"));
    // The one waiting file is the first a-task awaiting its retry.
    assertEquals(1, listed("").length);
  }

  static String resultIn(Path task) throws Exception {
    // Task files read as Java properties; RESULT holds how the task ended.
    Properties p = new Properties();
    p.load(new java.io.StringReader(TestHome.read(task)));
    return p.getProperty("RESULT");
  }
}
