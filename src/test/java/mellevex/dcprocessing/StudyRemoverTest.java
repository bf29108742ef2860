/*
 * Tests the deletion paths of StudyRemover on copies of the sample tables and files: whole-study
 * delete, forced delete, object removal, rule-based partial delete, invalidation, obsoleting,
 * nuking and post-obsolete cleanup. setUpClass points the environment's study, object and report
 * table settings at the Sr copies and makes this device hub1. Before every test, setUp restores
 * the data, store state, refcount, task, lock and archive trees from home/ and rebuilds the Sr
 * tables from the originals. Each test therefore starts from the same state whatever the run
 * order. The helpers read results back from the DB rows, the queued task files, the store-state
 * records and the text files under the test home.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

/**
 * Removing studies on hub1 (below the DB-only central), on the sample group 1.2.3.20 (source, with
 * ct1, ct2 and the report SRt.1.2.3.20.9) and 1.2.3.21 (member), in copies of the study tables.
 */
public class StudyRemoverTest {

  static Path home;
  /**
   * The sample source study and its group member, whose store states and refcounts sit under the
   * hash directories 72 and 73.
   */
  static final String SRC = "1.2.3.20", MEMBER = "1.2.3.21";

  @BeforeClass
  public static void setUpClass() throws Exception {
    home = TestHome.use("studyremover");
    Path prp = home.resolve("etc/setenv.prp");
    // Only values that end exactly in =Dcstudy, =Dcobject or =Dcreport followed by a newline are
    // redirected to the Sr copies; a setting on the last line without a newline would stay
    // unchanged.
    TestHome.write(prp, TestHome.read(prp).replace("=Dcstudy\n", "=DcstudySr\n").replace("=Dcobject\n", "=DcobjectSr\n")
        .replace("=Dcreport\n", "=DcreportSr\n"));
    TestHome.write(home.resolve("var/conf/serverid.cfg"), "SELF_SERVER_ID=hub1\n");
  }

  @Before
  public void setUp() throws Exception {
    for (String d : new String[] { "data", "var/storestate", "var/refcount", "var/tasks", "var/lock", "var/archive" }) {
      // The directory is removed before copying because copy only adds and overwrites. Files that
      // an earlier test created would otherwise survive.
      mellevex.util.Helper.removeDirectoryRecursively(home.resolve(d).toString());
      copy(Path.of("home/" + d), home.resolve(d));
    }
    // The stub records that postObsolete reads are written by the nuking test, so they are deleted
    // here to keep them from reaching other tests.
    for (String s : new String[] { SRC, MEMBER })
      new File("stubs/sr/var/" + s + ".rec").delete();
    try (Statement st = IMEnv.getDB().createStatement()) {
      for (String t : new String[] { "Dcstudy", "Dcobject", "Dcreport" }) {
        st.execute("DROP TABLE IF EXISTS " + t + "Sr");
        // LIKE copies only the table structure, and the INSERT that follows copies the rows, so
        // each test works on fresh copies of the sample rows.
        st.execute("CREATE TABLE " + t + "Sr LIKE " + t);
        st.execute("INSERT INTO " + t + "Sr SELECT * FROM " + t);
      }
    }
  }

  static void copy(Path from, Path to) throws Exception {
    try (java.util.stream.Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Mirrors each walked path at the same relative place under to. Files.walk visits a
        // directory before its contents, so each directory is created before anything is copied
        // into it.
        Path q = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(q);
        else
          Files.copy(p, q, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.execute("DROP TABLE IF EXISTS DcstudySr, DcobjectSr, DcreportSr");
    }
    for (String s : new String[] { SRC, MEMBER })
      new File("stubs/sr/var/" + s + ".rec").delete();
  }

  /**
   * Returns the first column of each row joined by commas, or an empty string when there are no
   * rows. Row order is whatever the SQL gives, so callers add order by when several rows are
   * expected.
   */
  static String query(String sql) throws Exception {
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(sql)) {
      List<String> rows = new ArrayList<String>();
      while (rs.next())
        rows.add(rs.getString(1));
      return String.join(",", rows);
    }
  }

  static List<String> queuedTasks() throws Exception {
    List<String> tasks = new ArrayList<String>();
    // listFiles returns null when the tasks directory is missing, and that case is treated as no
    // tasks.
    File[] files = home.resolve("var/tasks").toFile().listFiles((dir, name) -> name.endsWith(".task"));
    for (File f : files == null ? new File[0] : files) {
      Properties p = new Properties();
      try (FileReader in = new FileReader(f)) {
        p.load(in);
      }
      // Each task becomes "TYPE COMMAND", and the list is sorted so that comparisons do not depend
      // on the order of the directory listing.
      tasks.add(p.getProperty("TYPE") + " " + p.getProperty("COMMAND"));
    }
    Collections.sort(tasks);
    return tasks;
  }

  static String state(String hash, String study, String key) {
    // Reads one key from var/storestate/<hash>/<study>/storestate.rec, or null when it is absent,
    // as the StageState check further down expects.
    return IMProperties.readValueFromFile(home + "/var/storestate/" + hash + "/" + study + "/storestate.rec", key);
  }

  static String read(String path) throws Exception {
    return TestHome.read(home.resolve(path));
  }

  @Test
  public void deletingASourceStudyMarksItAndItsMembersDeletedAndHandsTheOwnershipOn() throws Exception {
    // A delete without force, with no sender given, by user doc.
    assertTrue(StudyRemover.removeStudy(null, SRC, null, "doc", false));
    // Both rows whose SRCSTUDY is the source, that is the source and its member, come back marked
    // deleted.
    assertEquals("yes,yes", query("select Dcstudy_D from DcstudySr where SRCSTUDY='" + SRC + "' order by STYIUID"));
    assertEquals("Deleted", state("72", SRC, "ProcessMode"));
    assertEquals("Deleted", state("73", MEMBER, "ProcessMode"));
    // After the delete, only the INBOX reference is left in each study's STUDYDB refcount file.
    assertEquals("INBOX\n", read("var/refcount/STUDYDB/72/" + SRC));
    assertEquals("INBOX\n", read("var/refcount/STUDYDB/73/" + MEMBER));
    // For each study of the group, a SetStudyPrp removesender task addressed to central and a
    // forced SyncStudy task are queued.
    assertEquals(Arrays.asList(
        "SET_STUDY_PROPERTY cases.SetStudyPrp -s \"" + SRC + "\" -o removesender -H central -u",
        "SET_STUDY_PROPERTY cases.SetStudyPrp -s \"" + MEMBER + "\" -o removesender -H central -u",
        "STUDY_SYNCHRONIZER dotcom.SyncStudy -s \"" + SRC + "\" -f",
        "STUDY_SYNCHRONIZER dotcom.SyncStudy -s \"" + MEMBER + "\" -f"), queuedTasks());
    // the SetStudyPrp task (-u) removes the study lock
    assertTrue(home.resolve("var/lock/r_" + SRC).toFile().exists());
    // The delete is logged at study level with the user and the patient name.
    assertTrue(read("log/mellevex.log").contains("level=study oper=delete USER=\"doc\" STUDY=\"" + SRC + "\" PNAME=\"Poe^Edgar\""));
  }

  @Test
  public void aStudyWaitingForTheArchiveIsOnlyDeletedWhenForced() throws Exception {
    // The member's store state is replaced by one holding only StageState=ArchiveFwd.
    TestHome.write(home.resolve("var/storestate/73/" + MEMBER + "/storestate.rec"), "StageState=ArchiveFwd\n");
    // Without force the waiting member rates DELETABLE_ARCHIVEFWD, and with force the source rates
    // DELETABLE_DIRECTORY. checkRemovable leaves the member out.
    assertEquals(StudyRemover.DELETABLE_ARCHIVEFWD, StudyRemover.isStudyRemovable(MEMBER, false));
    assertEquals(StudyRemover.DELETABLE_DIRECTORY, StudyRemover.isStudyRemovable(SRC, true));
    assertEquals(new TreeSet<String>(Arrays.asList(SRC)), StudyRemover.checkRemovable(new String[] { SRC, MEMBER }));
    // The refused delete returns false, keeps the row, and logs the patient name, the modality and
    // the reason.
    assertFalse(StudyRemover.removeStudy(null, MEMBER, null, "doc", false));
    assertEquals("no", query("select Dcstudy_D from DcstudySr where STYIUID='" + MEMBER + "'"));
    assertTrue(read("log/mellevex.log").contains("STUDY=\"" + MEMBER + "\" PNAME=\"Poe^Edgar\" MODALITY=\"MR\" MESSAGE=\"The study is not deletable\""));
    // A forced delete goes through. The source's refcount then still holds a database entry
    // besides INBOX, and the member's StageState is cleared.
    assertTrue(StudyRemover.removeStudy(null, MEMBER, null, "doc", true));
    assertEquals("yes", query("select Dcstudy_D from DcstudySr where STYIUID='" + MEMBER + "'"));
    assertEquals("database\nINBOX\n", read("var/refcount/STUDYDB/72/" + SRC));
    assertEquals(null, state("73", MEMBER, "StageState"));
  }

  @Test
  public void aForcedDeleteWithAnExternalArchiveOfAStudyWithoutFilesHereDeletesItsMembersToo() throws Exception {
    // An external archive is configured and the source's data directory is deleted, so the study
    // has no files on this device.
    TestHome.write(home.resolve("var/archive/archive.cfg"), "Archive=external\n");
    mellevex.util.Helper.removeDirectoryRecursively(home.resolve("data/studies/" + SRC).toString());
    assertTrue(StudyRemover.removeStudy(null, SRC, null, "doc", true));
    assertEquals("yes,yes", query("select Dcstudy_D from DcstudySr where SRCSTUDY='" + SRC + "' order by STYIUID"));
  }

  @Test
  public void deletingObjectsDropsTheirRowsAndDerivedFilesAndRecomputesTheStudy() throws Exception {
    // Removes the image ct1 and the report by object name. "picked" is the partial label that
    // shows up in the log.
    assertTrue(StudyRemover.rmiRemoveFiles(null, SRC, "doc", new Vector<String>(Arrays.asList("ct1", "SRt.1.2.3.20.9")), "picked"));
    assertEquals("ct2", query("select FNAME from DcobjectSr where STYIUID='" + SRC + "'"));
    assertEquals("", query("select SOPIUID from DcreportSr"));
    // The study row is recounted after the removal: one object, modality CT and no reports.
    assertEquals("1 CT 0", query("select concat_ws(' ', N, MODALITY, NREPORTS) from DcstudySr where STYIUID='" + SRC + "'"));
    // The derived files of ct1 are gone from processed and cache, and only ct2's files remain.
    assertEquals("[ct2.desc]", Arrays.toString(home.resolve("data/processed/" + SRC).toFile().list()));
    assertEquals("[ct2_1.raw]", Arrays.toString(home.resolve("data/cache/" + SRC).toFile().list()));
    assertFalse(home.resolve("var/refcount/OBJECTFILE/72/" + SRC + "/ct1").toFile().exists());
    // Both removed objects are recorded as obsolete for the study, and one OBSOLETE_IN_ARCHIVE
    // task names them both.
    assertEquals("[ct1, SRt.1.2.3.20.9]", mellevex.util.ObsolescenceInfo.getObsInfoForStudy(SRC).getObsoleteObjects().toString());
    assertTrue(queuedTasks().contains("OBSOLETE_IN_ARCHIVE archive.Obs -s \"" + SRC + "\" \"ct1\" \"SRt.1.2.3.20.9\""));
    assertTrue(read("log/mellevex.log").contains("level=object oper=delete USER=\"doc\" STUDY=\"" + SRC + "\""));
    assertTrue(read("log/mellevex.log").contains("PARTIAL=\"picked\""));
  }

  @Test
  public void partialDeleteTakesWhatTheRulesSelectAndTurnsIntoADeleteWhenNothingStays() throws Exception {
    // Rules take the form FIELD=pattern, and a trailing * acts as a wildcard. On the member, even
    // OMODALITY=* selects nothing, and partialDelete then returns false.
    assertEquals(new TreeSet<String>(Arrays.asList("SRt.1.2.3.20.9")),
        new TreeSet<String>(StudyRemover.getDeletableFiles(SRC, Arrays.asList("OMODALITY=SR"))));
    assertTrue(StudyRemover.getDeletableFiles(MEMBER, Arrays.asList("OMODALITY=*")).isEmpty());
    assertFalse(StudyRemover.partialDelete(null, MEMBER, "doc", Arrays.asList("OMODALITY=*")));
    // OMODALITY=C* removes both CT objects and leaves the report. Unlike rmiRemoveFiles, this
    // records no obsolete objects and logs the rules as the partial label.
    assertTrue(StudyRemover.partialDelete(null, SRC, "doc", Arrays.asList("OMODALITY=C*")));
    assertEquals("SRt.1.2.3.20.9", query("select FNAME from DcobjectSr where STYIUID='" + SRC + "'"));
    assertEquals(null, mellevex.util.ObsolescenceInfo.getObsInfoForStudy(SRC).getObsoleteObjects());
    assertTrue(read("log/mellevex.log").contains("PARTIAL=\"rules: OMODALITY=C*\""));
    // Selecting the last remaining object turns the partial delete into a delete of the whole
    // study.
    assertTrue(StudyRemover.partialDelete(null, SRC, "doc", Arrays.asList("FNAME=SRt.*")));
    assertEquals("yes", query("select Dcstudy_D from DcstudySr where STYIUID='" + SRC + "'"));
  }

  @Test
  public void invalidatingDropsTheObjectsUpToTheMomentAndObsoletingTheWholeStudy() throws Exception {
    // Invalidating at a given moment drops ct1 but keeps ct2 and the report, and it leaves the
    // study undeleted. The date part of the moment is stored both in tmp/nuked.<study> and in the
    // obsolescence info.
    assertTrue(StudyRemover.invalidate(null, SRC, "20240501_235959", null, "doc"));
    assertEquals("ct2,SRt.1.2.3.20.9", query("select FNAME from DcobjectSr where STYIUID='" + SRC + "' order by FNAME"));
    assertEquals("no", query("select Dcstudy_D from DcstudySr where STYIUID='" + SRC + "'"));
    assertEquals("20240501", IMProperties.readValueFromFile(home + "/tmp/nuked." + SRC, "INVALIDATE_DATE"));
    assertEquals("20240501", mellevex.util.ObsolescenceInfo.getObsInfoForStudy(SRC).getInvalidationDate());
    // Both queued tasks carry the full moment, time included, after -t.
    assertTrue(queuedTasks().contains("SET_STUDY_PROPERTY cases.SetStudyPrp -s \"" + SRC + "\" -o setinvalidation -H central -t 20240501_235959"));
    assertTrue(queuedTasks().contains("OBSOLETE_IN_ARCHIVE archive.Obs -s \"" + SRC + "\" -t 20240501_235959"));

    // Obsoleting the whole study marks it deleted and removes its processed and cache directories.
    // The refcount file then keeps only the member's link, and the study counts as obsolete.
    assertTrue(StudyRemover.obsoleteStudy(null, SRC, null, "doc"));
    assertEquals("yes", query("select Dcstudy_D from DcstudySr where STYIUID='" + SRC + "'"));
    assertEquals("Deleted", state("72", SRC, "ProcessMode"));
    assertFalse(home.resolve("data/processed/" + SRC).toFile().exists());
    assertFalse(home.resolve("data/cache/" + SRC).toFile().exists());
    assertEquals("link_" + MEMBER + "\n", read("var/refcount/STUDYDB/72/" + SRC));
    assertTrue(mellevex.util.ObsolescenceInfo.isStudyObsolete(SRC));
  }

  @Test
  public void nukingRemovesEveryReferenceAndPostObsoleteCleansTheRecordedObjects() throws Exception {
    // Nuking the member deletes its STUDYDB refcount file and its object refcounts, and it queues
    // a remove task to central.
    assertTrue(StudyRemover.nukeStudy(null, MEMBER, null, "doc", false));
    assertFalse(home.resolve("var/refcount/STUDYDB/73/" + MEMBER).toFile().exists());
    assertFalse(home.resolve("var/refcount/OBJECTFILE/73/" + MEMBER + "/mr1").toFile().exists());
    assertTrue(queuedTasks().contains("SET_STUDY_PROPERTY cases.SetStudyPrp -s \"" + MEMBER + "\" -o remove -H central"));

    // postObsolete reads the stub record for the study. After a record with OBJECTS=ct2 and an
    // invalidation moment, only the report row remains. After WHOLE=yes, the study row is marked
    // deleted.
    TestHome.write(Path.of("stubs/sr/var/" + SRC + ".rec"), "OBJECTS=ct2\nINVALIDATE_DATE=20240501\nINVALIDATE_TIME=100000\n");
    StudyRemover.postObsolete(SRC);
    assertEquals("SRt.1.2.3.20.9", query("select FNAME from DcobjectSr where STYIUID='" + SRC + "'"));
    TestHome.write(Path.of("stubs/sr/var/" + SRC + ".rec"), "WHOLE=yes\n");
    StudyRemover.postObsolete(SRC);
    assertEquals("yes", query("select Dcstudy_D from DcstudySr where STYIUID='" + SRC + "'"));
  }
}
