package mellevex.dotcom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mellevex.http.RMISubstitute;
import mellevex.http.RMISubstitute.RMIContext;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * A job that runs down the device tree: on each device doJob, then the same traversal on each
 * child (through RMISubstitute, made there by its no-argument constructor), then doPostJob with
 * the children's answers joined. A null answer anywhere is a failure and ends as null.
 */
public abstract class DotcomTraversal {

  private boolean m_parallel = false;
  private RMIContext m_context = new RMIContext();

  /** Visits the children at the same time. */
  protected void setParallel() {
    m_parallel = true;
  }

  protected abstract boolean amILeaf();

  protected abstract String doJob(IMSession session, boolean forwardMode, boolean isItMyself);

  protected abstract String doPostJob(IMSession session, boolean forwardMode, String params);

  /** The ids of the children; null when they can't be read. */
  protected abstract String[] getChildren();

  /** Reads the traversal's parameters on a device it was forwarded to. */
  public abstract void readParams(IMSession session) throws IOException;

  /** Runs the traversal from this device down; <tt>forwardMode</tt> is true on a device it was forwarded to. */
  public String traverse(IMSession session, boolean forwardMode) {
    // isItMyself is true only on the device that started the traversal. A null here skips the
    // children and doPostJob.
    if (doJob(session, forwardMode, !forwardMode) == null)
      return null;
    StringBuilder joined = new StringBuilder();
    if (!amILeaf()) {
      List<Callable<String>> calls = new ArrayList<Callable<String>>();
      for (String child : getChildren())
        calls.add(() -> (String) RMISubstitute.invokeThere(m_context, child, DotcomTraversal.class, "rmiTraverse",
            new Object[] { getClass().getName() }));
      // Sequential mode uses one thread, parallel mode one per child. The minimum of 1 is needed
      // because a pool of 0 threads is not allowed.
      ExecutorService pool = Executors.newFixedThreadPool(m_parallel ? Math.max(1, calls.size()) : 1);
      try {
        // invokeAll waits for every call and keeps child order, so the joined text follows
        // getChildren order even when parallel.
        for (Future<String> answer : pool.invokeAll(calls)) {
          String text = answer.get();
          if (text == null)
            return null;
          joined.append(text);
        }
      } catch (Exception e) {
        Helper.ERRORLOG("DotcomTraversal", getClass().getName() + " failed: " + Helper.throwable2String(e));
        return null;
      } finally {
        // Runs also on the early null return, so no pool threads are left behind.
        pool.shutdown();
      }
    }
    return doPostJob(session, forwardMode, joined.toString());
  }

  /** The forwarded traversal, run by RMISubstitute on the child. */
  public static String rmiTraverse(RMIContext ctx, String className) throws Exception {
    DotcomTraversal t = (DotcomTraversal) Class.forName(className).getDeclaredConstructor().newInstance();
    // Further hops from the child reuse the context of the call it received.
    t.m_context = ctx;
    t.readParams(IMSession.getSession());
    return t.traverse(IMSession.getSession(), true);
  }

  /** Runs the traversal named by the argument from this device and prints its answer: <tt>DotcomTraversal &lt;class&gt;</tt>. */
  public static void main(String[] args) throws Exception {
    DotcomTraversal t = (DotcomTraversal) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    String answer = t.traverse(IMSession.getSession(), false);
    System.out.print(answer == null ? "failed\n" : answer);
    // The exit code is 1 for failure and 0 for success, for scripts.
    System.exit(answer == null ? 1 : 0);
  }
}
