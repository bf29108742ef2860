/*
 * Exercises Frame on a fresh test home holding one DICOM object, ct1, in study 1.2.3.13. The tests
 * check where each requested image lands (JPEGs and rasters in data/cache, thumbnails in
 * data/processed), its size and header, the reuse of the .desc, waiting on another request's lock
 * file, and the error paths. All tests share the home built once in setUp, so files made by one
 * test, such as the .desc, may already exist for another.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;
import mellevex.imsession.IMEnvBase;

/** Frames of the test object ct1 (10x6, 16 bit, 2 frames) made through herelo and the image tools. */
public class FrameTest {

  static Path home;

  @BeforeClass
  public static void setUp() throws Exception {
    home = TestHome.use("frame");
    for (String repo : new String[] { "studies", "processed", "cache" }) // runtime files copied from home/
      mellevex.util.Helper.removeDirectoryRecursively(home.resolve("data/" + repo).toString());
    Path study = home.resolve("data/studies/1.2.3.13");
    Files.createDirectories(study);
    Files.copy(Paths.get("src/test/resources/ct1.dcm"), study.resolve("ct1"));
  }

  @Test
  public void makesJpegOnceAndReadsGeometry() throws Exception {
    // The name is <study>/<object>_<frame>.<extension>; here frame 2 of ct1 as a JPEG.
    Frame frame = new Frame("1.2.3.13/ct1_2.jpg");
    assertTrue(frame.checkAndCreateImage());
    String name = frame.getImageFileName();
    assertEquals(home.resolve("data/cache/1.2.3.13/ct1_2.jpg").toAbsolutePath().toString(), name);
    BufferedImage img = ImageIO.read(new File(name));
    assertEquals(10, img.getWidth());
    assertEquals(6, img.getHeight());
    // A second Frame for the same name returns false because the JPEG is already in the cache, so
    // true means the image was made by this call.
    assertFalse("already cached", new Frame("1.2.3.13/ct1_2.jpg").checkAndCreateImage());

    Frame desc = new Frame("1.2.3.13/ct1_2.jpg");
    // The .desc written while making the JPEG is read back from disk, so the geometry comes
    // without running herelo again.
    assertFalse("the .desc is there, herelo need not run", desc.checkAndReadDesc());
    assertEquals("10", desc.getImageWidth());
    assertEquals("6", desc.getImageHeight());
    assertEquals("16", desc.getImageBPP());
    // the working dot-directories are gone, the frame rasters are in CACHE
    assertArrayEquals(new String[0], home.resolve("data/processed/1.2.3.13").toFile().list((d, n) -> n.startsWith(".")));
    assertTrue(Files.exists(home.resolve("data/cache/1.2.3.13/ct1_1.128x128t.raw")));
  }

  @Test
  public void thumbnailIsCutToTheModalityShare() throws Exception {
    Frame frame = new Frame("1.2.3.13/ct1_1.128x128t.cw1");
    assertTrue(frame.checkAndCreateImage());
    // thumbnails go to PROCESSED; CT keeps 25% of the 128x76 16-bit thumbnail raw (thumbnail.conf)
    File f = home.resolve("data/processed/1.2.3.13/ct1_1.128x128t.cw1").toFile();
    assertEquals(f.getAbsolutePath(), frame.getImageFileName());
    // 128 × 76 pixels × 2 bytes = 19456 bytes; a quarter of that is 4864.
    assertEquals(128 * 76 * 2 / 4, f.length());
    // The thumbnail uses the same GWAV text header as the wavelet test below, carrying its 128 ×
    // 76 size.
    assertTrue(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith("GWAV 128 76 2 12\n"));
  }

  @Test
  public void resizedWindowedWaveletIsCompressed() throws Exception {
    // 20x12 asks for twice the object's 10x6 size, and the header shows the resized 20 × 12.
    Frame frame = new Frame("1.2.3.13/ct1_1.20x12w.cw1");
    assertTrue(frame.checkAndCreateImage());
    byte[] data = Files.readAllBytes(Paths.get(frame.getImageFileName()));
    assertTrue(new String(data, "ISO-8859-1").startsWith("GWAV 20 12 2 12\n"));
  }

  @Test
  public void objectNameWithASpaceIsMade() throws Exception {
    Files.copy(Paths.get("src/test/resources/ct1.dcm"), home.resolve("data/studies/1.2.3.13/ct1 copy"));
    // The object name contains a space, and the frame suffix still parses; 40x24 gives a width of
    // 40, four times 10.
    Frame frame = new Frame("1.2.3.13/ct1 copy_1.40x24.jpg");
    assertTrue(frame.checkAndCreateImage());
    assertEquals(40, ImageIO.read(new File(frame.getImageFileName())).getWidth());
  }

  @Test
  public void waitsWhileAnotherRequestMakesTheSameFrame() throws Exception {
    Frame frame = new Frame("1.2.3.13/ct9_1.jpg");
    Files.write(home.resolve("data/processed/1.2.3.13/ct9.desc"), new byte[0]); // empty: fails at once, no tool runs
    // The lock name is LOCK_VAR/_Frame_.<image file name with each '/' turned into '_'>.lock, the
    // same name Frame takes, so the thread finds it already held.
    Path lock = Paths.get(IMEnvBase.getEnv("LOCK_VAR"), "_Frame_." + frame.getImageFileName().replace('/', '_') + ".lock");
    Files.createFile(lock); // the other request's
    Thread t = new Thread(() -> { try { frame.checkAndCreateImage(); } catch (Exception e) { } });
    t.start();
    // join(1000) waits at most one second; a thread still alive then is blocked on the lock rather
    // than finished.
    t.join(1000);
    assertTrue("waits for the other request", t.isAlive());
    assertTrue(Files.exists(lock));
    // Removing the lock releases the waiter, and it removes its own lock afterwards even though
    // the empty .desc makes the creation fail.
    Files.delete(lock);
    t.join();
    assertFalse(Files.exists(lock));
  }

  @Test
  public void badNameOrMissingObjectFails() throws Exception {
    try {
      // A request name without a slash is rejected already in the constructor.
      new Frame("no-slash-here");
      fail();
    } catch (Exception e) {
      assertEquals("Bad Frame Request", e.getMessage());
    }
    try {
      // A missing object only fails when creation is attempted, with a message starting with the
      // method name.
      new Frame("1.2.3.13/nosuch_1.jpg").checkAndCreateImage();
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("checkAndCreateImage"));
    }
  }
}
