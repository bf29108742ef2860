package mellevex.dotcom.proliferate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.TestHome;
import mellevex.http.RMISubstitute;
import mellevex.http.RMISubstitute.RMIContext;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.TaskDaemon;

/**
 * This device (central, children hub1 and hub2) sends a list rename on; the hubs' /rmi answer in
 * this JVM with the result set for them and record what they got.
 */
public class ProliferateTest {

  static HttpServer[] hubs = new HttpServer[2];
  static Object[] answers = new Object[2];
  static Vector<String> got = new Vector<String>();

  @BeforeClass
  public static void setUpClass() throws Exception {
    Path home = TestHome.use("proliferate");
    Path prp = home.resolve("etc/setenv.prp");
    TestHome.write(prp, TestHome.read(prp).replace("TARGETTBL=Dctarget", "TARGETTBL=DctargetProliferate"));
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS DctargetProliferate LIKE Dctarget");
      st.execute("DELETE FROM DctargetProliferate");
      for (int i = 0; i < 2; i++) {
        int n = i;
        hubs[i] = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        hubs[i].createContext(RMISubstitute.PATH, exchange -> {
          try {
            Object[] call = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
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
        st.execute("INSERT INTO DctargetProliferate (ID, HOST, PROTOCOL, TYPE) VALUES ('hub" + (i + 1) + "', 'localhost:" + hubs[i].getAddress().getPort() + "', 'http', 'C')");
      }
    }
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
  public void aRenameGoesToTheDevicesNotReachedAndAFailedSendIsRetriedAsATask() throws Exception {
    ProliferateUserListRename rename = new ProliferateUserListRename();
    rename.setParameter("listType", "0");
    rename.setParameter("listOwner", "doc");
    rename.setParameter("oldName", "mine");
    rename.setParameter("newName", "ours");
    RMIContext ctx = new RMIContext();
    ctx.getDevices().add("hub1");
    answers[1] = "not an Integer";
    rename.proliferateOnly(ctx);
    assertEquals(Arrays.asList("hub2 from central[hub1] mine>ours"), got);
    File[] tasks = new File(IMEnvBase.getEnv("TASKS")).listFiles((dir, name) -> name.endsWith(".task"));
    assertEquals(1, tasks.length);

    // the task is kept while hub2 still fails, and done once hub2 takes the rename
    got.clear();
    TaskDaemon.runQueue();
    assertTrue(tasks[0].exists());
    answers[1] = Integer.valueOf(0);
    TaskDaemon.runQueue();
    assertEquals(Arrays.asList("hub2 from central[hub1] mine>ours", "hub2 from central[hub1] mine>ours"), got);
    assertTrue(new File(tasks[0].getParentFile(), "done/" + tasks[0].getName()).exists());
  }
}
