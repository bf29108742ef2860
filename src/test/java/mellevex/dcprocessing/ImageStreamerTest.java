package mellevex.dcprocessing;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;

/** A viewer's image stream, its bandwidth probe and its benchmark, over recording connectors. */
public class ImageStreamerTest {

  static Path home;

  /** Records every message; with echo on, answers each ping 2 ms later. */
  static class Recorder implements ImageStreamConnector {
    /**
     * Strings and byte arrays in send order; each R header is directly followed by its bytes,
     * which chunks() relies on.
     */
    final List<Object> messages = new ArrayList<Object>();
    ImageStreamer echoTo;

    /**
     * Synchronized because the streamer's threads write while the test thread reads.
     */
    public synchronized void send(String msg) {
      messages.add(msg);
      if (echoTo != null && msg.startsWith("A")) {
        String[] p = msg.substring(1).split(";");
        new Thread(() -> {
          try {
            Thread.sleep(2);
          } catch (InterruptedException e) {
          }
          // The echo hands back the ping text without its leading 'A'.
          echoTo.PingReturned(msg.substring(1));
        }).start();
      }
    }

    public synchronized void send(byte[] buf, int off, int len) {
      messages.add(java.util.Arrays.copyOfRange(buf, off, off + len));
    }

    public String getIP() { return "127.0.0.1"; }

    /**
     * Returns the first match in send order.
     */
    synchronized String find(String prefix) {
      for (Object m : messages)
        if (m instanceof String && ((String) m).startsWith(prefix))
          return (String) m;
      return null;
    }

    String waitFor(String prefix) throws InterruptedException {
      return waitForAny(prefix, this);
    }
  }

  static String waitForAny(String prefix, Recorder... conns) throws InterruptedException {
    // Polls every 20 ms up to 6000 times, about two minutes, then gives null.
    for (int i = 0; i < 6000; i++) {
      for (Recorder c : conns)
        if (c.find(prefix) != null)
          return c.find(prefix);
      Thread.sleep(20);
    }
    return null;
  }

  @BeforeClass
  public static void setUp() throws Exception {
    home = TestHome.use("imagestreamer");
    for (String repo : new String[] { "studies", "processed", "cache" }) // runtime files copied from home/
      mellevex.util.Helper.removeDirectoryRecursively(home.resolve("data/" + repo).toString());
    Path study = home.resolve("data/studies/1.2.3.13");
    Files.createDirectories(study);
    Files.copy(Paths.get("src/test/resources/ct1.dcm"), study.resolve("ct1"));
  }

  /** The chunks of the table row, over all connectors in order: R header, then its bytes. */
  static byte[] chunks(String tab, Recorder... conns) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Chunk i is looked up on connector i % n, as its (i / n)-th R header for the row, and the
    // bytes stored right after it are appended. With connectors a and b: a's first, b's first, a's
    // second, and so on. The first missing chunk ends the result.
    for (int i = 0; ; i++) {
      Recorder c = conns[i % conns.length];
      int n = 0;
      synchronized (c) {
        for (int j = 0; j < c.messages.size(); j++)
          if (c.messages.get(j) instanceof String && ((String) c.messages.get(j)).startsWith("R" + tab) && n++ == i / conns.length) {
            out.write((byte[]) c.messages.get(j + 1), 0, ((byte[]) c.messages.get(j + 1)).length);
            break;
          }
      }
      // n goes past i / n only when the wanted header was found.
      if (n <= i / conns.length)
        return out.toByteArray();
    }
  }

  @Test
  public void streamsMissingFrameAfterMakingIt() throws Exception {
    Recorder a = new Recorder(), b = new Recorder();
    ImageStreamer streamer = new ImageStreamer(a, "viewer1");
    assertEquals(0, streamer.addConnector(a));
    assertEquals(1, streamer.addConnector(b));
    assertTrue(streamer.initStudyTable("1.2.3.13"));
    streamer.SetD(1);
    // The chunk size is D times the bandwidth: 1 ms × 0.128 KB/ms = 128 bytes.
    streamer.SetBW_KBpms(0.128f); // 128-byte chunks
    assertTrue(streamer.newTable("7:3;-1;0;ct1_1.jpg;0;-1"));
    assertNotNull(waitForAny("D7", a, b));
    // Before the missing frame is streamed, a W message for table 7, row 3 goes to the first
    // connector.
    assertEquals("W7;3;1", a.find("W"));
    byte[] file = Files.readAllBytes(home.resolve("data/cache/1.2.3.13/ct1_1.jpg"));
    // More than 256 bytes means at least three 128-byte chunks, so both connectors get one.
    assertTrue(file.length > 256);
    // Header fields: table, row, total length, offset, chunk length; a gets offset 0 and b the
    // next 128 bytes.
    assertTrue(a.find("R7;3;" + file.length + ";0;128;") != null);
    assertTrue("round robin over both connectors", b.find("R7;3;" + file.length + ";128;128;") != null);
    assertArrayEquals(file, chunks("7;3;", a, b));
    assertTrue(TestHome.read(home.resolve("log/streamer.log")).contains("[127.0.0.1] START " + home.resolve("data/cache/1.2.3.13/ct1_1.jpg").toAbsolutePath()));
  }

  @Test
  public void threadedJustInTimeMakesTheRestOfTheTable() throws Exception {
    // Written into this home's stream.cfg, so it also holds for tests run after this one.
    TestHome.write(home.resolve("var/conf/stream.cfg"), "threadedJIT=true\nwaitForJITImage=60000\n");
    Recorder a = new Recorder();
    ImageStreamer streamer = new ImageStreamer(a, "viewer5");
    streamer.addConnector(a);
    assertTrue(streamer.initStudyTable("1.2.3.13"));
    streamer.initMetric(1000);
    // Two rows whose 40x24 JPEGs do not exist yet; both must be made and then streamed.
    assertTrue(streamer.newTable("4:1;-1;0;ct1_2.40x24.jpg;0;-1:2;-1;0;ct1_1.40x24.jpg;0;-1"));
    assertNotNull(a.waitFor("D4"));
    assertNull(a.find("EI"));
    assertArrayEquals(Files.readAllBytes(home.resolve("data/cache/1.2.3.13/ct1_2.40x24.jpg")), chunks("4;1;", a));
    assertArrayEquals(Files.readAllBytes(home.resolve("data/cache/1.2.3.13/ct1_1.40x24.jpg")), chunks("4;2;", a));
  }

  @Test
  public void rejectedRowsAreSkipped() throws Exception {
    Recorder a = new Recorder();
    ImageStreamer streamer = new ImageStreamer(a, "viewer2");
    streamer.addConnector(a);
    assertTrue(streamer.initStudyTable("1.2.3.13"));
    // A table id that is not a number makes the whole table refused.
    assertFalse(streamer.newTable("x:1;-1;0;ct1_2.jpg;0;-1"));
    // unknown study, a path out of the study, then a good row
    assertTrue(streamer.newTable("9:1;-1;5;ct1_2.raw;0;-1:2;-1;0;../x;0;-1:3;-1;0;ct1_2.raw;10;30"));
    assertNotNull(a.waitFor("D9"));
    byte[] raw = Files.readAllBytes(home.resolve("data/cache/1.2.3.13/ct1_2.raw"));
    // A row naming 10 and 30 streams the bytes from 10 up to 30, which is 20 bytes.
    assertArrayEquals(java.util.Arrays.copyOfRange(raw, 10, 30), chunks("9;3;", a));
  }

  @Test
  public void probeMeasuresBandwidth() throws Exception {
    Recorder c = new Recorder();
    ImageStreamer streamer = new ImageStreamer(c, "viewer3");
    // each ping echoed as if it took 2 ms plus 40 ms per 64 KiB; measured twice, the second time warm
    for (int run = 0; run < 2; run++) {
      c.messages.clear();
      streamer.startMetric();
      for (int n = 0; n < 17; n++) {
        // Each PingReturned makes the streamer send its next ping, which is always the last
        // message; p[1] is the size used to fake the time taken.
        String[] p = ((String) c.messages.get(c.messages.size() - 1)).substring(1).split(";");
        String echo = p[0] + ";" + p[1] + ";";
        // Faked round trip of 2 ms plus 40 ms per 64 KiB: 4096 bytes give 2 000 000 + 2 500 000 ns
        // = 4.5 ms, passed back as a send time that far in the past.
        long took = 2000000L + Long.parseLong(p[1]) * 40000000L / 65536;
        streamer.PingReturned(echo + (System.nanoTime() - took));
      }
    }
    String[] m = c.find("M").substring(1).split(";");
    float kbPerMs = Float.parseFloat(m[4]);
    // The slope between a 1 KiB and a 64 KiB ping: 63 KiB more take 40 − 40/64 = 39.375 ms more,
    // about 1.6 KB/ms.
    assertEquals(63 / (40 - 40.0 / 64), kbPerMs, 0.04);
    assertEquals("D_ms", "5", m[3]);
    // Packet size is D × 1000 × bandwidth: 5 × 1000 × 1.6 = 8000 bytes, give or take 128.
    assertEquals(5 * 1000 * kbPerMs, streamer.GetPacketSizeB(), 128);
  }

  @Test
  public void benchmarkPingsUntilDone() throws Exception {
    Recorder c = new Recorder();
    ImageStreamer streamer = new ImageStreamer(c, "viewer4");
    // With echoTo set, each ping is answered 2 ms later, as a viewer would.
    c.echoTo = streamer;
    streamer.addConnector(c);
    assertTrue(streamer.initStudyTable("BENCHMARK"));
    assertNotNull(c.waitFor("SAFETY LAST PONG"));
    assertNotNull(c.waitFor("A0;4096;"));
    // setDone stops the pinging; the streamer then sends END BENCHMARK and stops running.
    streamer.setDone();
    assertNotNull(c.waitFor("END BENCHMARK"));
    assertEquals("START BENCHMARK", c.find("START"));
    assertFalse(streamer.isRunning());
  }
}
