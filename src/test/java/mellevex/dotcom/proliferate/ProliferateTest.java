/*
 * Exercises ProliferateUserListRename started on central, whose children hub1 and hub2 are
 * simulated by local HTTP servers on the RMI path. The rename moves the list's .rec file under the
 * user's filters directory and is then sent to each child. Each fake hub records in got which
 * device sent the call, the devices listed in its context and the old and new names, and replies
 * with the object stored for it in answers. A send answered with something other than an Integer
 * leaves a .task file in the TASKS directory, which TaskDaemon.runQueue retries until the hub
 * accepts and then moves into done/. The test also covers a rename received from hub1 through
 * RMISubstitute.receive and a rename that fails locally.
 */
package mellevex.dotcom.proliferate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.actions.UserList;
import mellevex.http.RMISubstitute;
import mellevex.http.RMISubstitute.RMIContext;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.TaskDaemon;

/**
 * This device (central, children hub1 and hub2) renames a list and sends the rename on; the hubs' /rmi answer in
 * this JVM with the result set for them and record what they got.
 */
public class ProliferateTest {

  static HttpServer[] hubs = new HttpServer[2];
  static Object[] answers = new Object[2];
  /**
   * A Vector, because the server threads add entries while the test thread reads them.
   */
  static Vector<String> got = new Vector<String>();

  @BeforeClass
  public static void setUpClass() throws Exception {
    TestHome.use("proliferate");
    for (int i = 0; i < 2; i++) {
      int n = i;
      hubs[i] = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      hubs[i].createContext(RMISubstitute.PATH, exchange -> {
        try {
          Object[] call = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
          // The call array holds the sending device at 0, the RMIContext at 1 and the sent item at
          // 2.
          ProliferateUserListRename item = (ProliferateUserListRename) call[2];
          got.add("hub" + (n + 1) + " from " + call[0] + ((RMIContext) call[1]).getDevices() + " " + item.m_params.getProperty("oldName")
              + ">" + item.m_params.getProperty("newName"));
        } catch (ClassNotFoundException e) {
          throw new RuntimeException(e);
        }
        exchange.sendResponseHeaders(200, 0);
        try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
          out.writeObject(answers[n]);
        }
      });
      hubs[i].start();
    }
    TestHome.targets("DctargetProliferate", "hub1", "localhost:" + hubs[0].getAddress().getPort(), "http", "C", "hub2", "localhost:" + hubs[1].getAddress().getPort(), "http", "C");
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    for (HttpServer hub : hubs)
      hub.stop(0);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE DctargetProliferate");
    }
  }

  @Test
  public void aRenameIsDoneHereAndOnTheDevicesReachedAndAFailedSendIsRetriedAsATask() throws Exception {
    File filters = new File(IMEnvBase.getEnv("USERS_DATA") + "/doc/filters");
    filters.mkdirs();
    TestHome.write(new File(filters, "mine.rec").toPath(), "qf_MODY=CT\n");
    UserList list = new UserList();
    list.setUser("doc");
    list.setList("mine");
    ProliferateUserListRename rename = new ProliferateUserListRename(list, "ours");
    // hub1 accepts with Integer 0; hub2 replies with a String, so its send counts as failed.
    answers[0] = Integer.valueOf(0);
    answers[1] = "not an Integer";
    // run still returns 0 although hub2 failed, because that failed send is left as a task.
    assertEquals(0, rename.run(new RMIContext()));
    assertTrue(new File(filters, "ours.rec").exists() && !new File(filters, "mine.rec").exists());
    // The device lists are empty because the rename started on central and passed no other device.
    assertEquals(Arrays.asList("hub1 from central[] mine>ours", "hub2 from central[] mine>ours"), got);
    File[] tasks = new File(IMEnvBase.getEnv("TASKS")).listFiles((dir, name) -> name.endsWith(".task"));
    // Exactly one task exists, for hub2.
    assertEquals(1, tasks.length);

    // the task is kept while hub2 still fails, and done once hub2 takes the rename
    got.clear();
    TaskDaemon.runQueue();
    // hub2 still refuses, so the task file stays in place after the first queue run.
    assertTrue(tasks[0].exists());
    answers[1] = Integer.valueOf(0);
    TaskDaemon.runQueue();
    // Both attempts reach hub2 and nothing reaches hub1, since only hub2's send was queued.
    assertEquals(Arrays.asList("hub2 from central[] mine>ours", "hub2 from central[] mine>ours"), got);
    // Once hub2 accepts, the task file is moved into the done subdirectory under the same name.
    assertTrue(new File(tasks[0].getParentFile(), "done/" + tasks[0].getName()).exists());

    // a rename that hub1 sends here is done here and handed on to the devices it has not passed
    got.clear();
    list.setList("ours");
    ByteArrayOutputStream call = new ByteArrayOutputStream(), result = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(call)) {
      // Builds the same three-element call layout that the fake hubs decode, with hub1 as the
      // sender.
      out.writeObject(new Object[] { "hub1", new RMIContext(), new ProliferateUserListRename(list, "theirs") });
    }
    RMISubstitute.receive(new ByteArrayInputStream(call.toByteArray()), result);
    assertEquals(0, new ObjectInputStream(new ByteArrayInputStream(result.toByteArray())).readObject());
    assertTrue(new File(filters, "theirs.rec").exists() && !new File(filters, "ours.rec").exists());
    // Only hub2 receives it; the context now lists hub1, so the rename is not sent back to hub1.
    assertEquals(Arrays.asList("hub2 from central[hub1] ours>theirs"), got);

    // a rename that fails here keeps its cause and sends nothing
    got.clear();
    list.setList("theirs");
    // "../x" is not accepted as a list name, so run returns 1, keeps the cause in m_error and
    // sends nothing.
    rename = new ProliferateUserListRename(list, "../x");
    assertEquals(1, rename.run(new RMIContext()));
    assertTrue(rename.m_error.getMessage().contains("../x"));
    assertTrue(got.isEmpty());
  }
}
