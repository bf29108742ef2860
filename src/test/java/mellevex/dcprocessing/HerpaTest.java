/*
 * Checks Herpa's blob compaction against the tables Herpablob (NAME, DATA) and Herpaentry (NAME,
 * ENTRY, OFFS, LEN). Removing an object's derived entries leaves the blob bytes alone until a
 * queued COMPACT_BLOBS task, run through TaskDaemon.runQueue, rewrites them. Each test starts with
 * both tables emptied, and a finished task file is read from var/tasks/done for its RESULT line.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;
import mellevex.taskd.TaskDaemon;
import mellevex.util.CreateTaskFile;

public class HerpaTest {

  static Path done;

  @BeforeClass
  public static void setUpClass() throws Exception {
    // done is var/tasks/done inside this class's home copy.
    done = TestHome.use("herpa").resolve("var/tasks/done");
  }

  @Before
  public void setUp() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    st.executeUpdate("delete from Herpablob");
    st.executeUpdate("delete from Herpaentry");
  }

  /** Runs the queued task cases.CompactBlobs with the arguments through the daemon; its RESULT line. */
  static String compact(String args) throws Exception {
    // Only the file name is kept, because the daemon moves a finished task into done; args is
    // appended directly to the class name, so it needs its own leading space.
    String name = CreateTaskFile.createTaskFile("COMPACT_BLOBS", "cases.CompactBlobs" + args, "class", null, null, null).getName();
    TaskDaemon.runQueue();
    return resultIn(done.resolve(name));
  }

  static String query(String sql) throws Exception {
    StringBuilder out = new StringBuilder();
    // Joins the first column of every row, each followed by ';'; no rows give "".
    try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql)) {
      while (rs.next())
        out.append(rs.getString(1)).append(';');
    }
    return out.toString();
  }

  @Test
  public void removedDerivedEntriesAreCompactedOutOfTheirBlobOnly() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    // Blob S1 holds o1=AA at 0, o1_1=BBB at 2, o1.ima=CC at 5, o1.desc=DD at 7, o10=EEE at 9 and
    // O1=FF at 12.
    st.executeUpdate("insert into Herpablob values ('S1', 'AABBBCCDDEEEFF'), ('S2', 'AAXX')");
    st.executeUpdate("insert into Herpaentry values ('S1', 'o1', 0, 2), ('S1', 'o1_1', 2, 3), ('S1', 'o1.ima', 5, 2),"
        + " ('S1', 'o1.desc', 7, 2), ('S1', 'o10', 9, 3), ('S1', 'O1', 12, 2), ('S2', 'o1', 0, 2)");
    // Removal drops entries only: the blob keeps all 14 bytes until compaction.
    Herpa.removeDerivedFilesFromBlob("S1", Arrays.asList("o1"));
    assertEquals("S1;", query("select NAME from Herpablob where length(DATA)=14"));
    assertEquals("returned 0 after 1 tries", compact(" S1"));
    // o1, o1_1, o1.ima and o1.desc are gone. o10 and O1 stay, so only EEE and FF remain, and the
    // offsets are rewritten so each kept entry still reads its own bytes.
    assertEquals("EEEFF;", query("select DATA from Herpablob where NAME='S1'"));
    assertEquals("O1=FF;o10=EEE;", query("select concat(ENTRY, '=', substr(b.DATA, OFFS + 1, LEN)) from Herpaentry e"
        + " join Herpablob b on b.NAME=e.NAME where e.NAME='S1' order by ENTRY"));
    // S2 also has an o1 entry, but only S1 was named, so it stays untouched.
    assertEquals("AAXX;", query("select DATA from Herpablob where NAME='S2'"));
  }

  @Test
  public void withNoBlobsTheTaskEndsAtOnceWithZero() throws Exception {
    // Run without arguments on empty tables.
    assertEquals("returned 0 after 1 tries", compact(""));
  }

  @Test
  public void aFailingScriptKeepsTheTaskForAnotherTry() throws Exception {
    // From var/tasks/done, two levels up is var, so this is var/conf/ldap.cfg of the home copy.
    Path ldap = done.resolve("../../conf/ldap.cfg");
    byte[] kept = Files.exists(ldap) ? Files.readAllBytes(ldap) : new byte[0];
    TestHome.write(ldap, "DB_URL=jdbc:mysql://127.0.0.1:3306/mellevex_none\n");   // the script's query fails
    try {
      // The task is looked up in the queue folder, the parent of done, because a failed task stays
      // queued.
      Path task = done.resolve("../" + CreateTaskFile.createTaskFile("COMPACT_BLOBS", "cases.CompactBlobs", "class", null, null, null).getName());
      TaskDaemon.runQueue();
      assertTrue(TestHome.read(task).contains("TRIES=1\n"));     // still queued, tried once
      Files.delete(task);
    } finally {
      // Restored in finally so later tests get the normal database URL; when no file existed, an
      // empty one is written.
      Files.write(ldap, kept);
    }
  }

  static String resultIn(Path task) throws Exception {
    // The task file is parsed as Java properties.
    Properties p = new Properties();
    p.load(new java.io.StringReader(TestHome.read(task)));
    return p.getProperty("RESULT");
  }
}
