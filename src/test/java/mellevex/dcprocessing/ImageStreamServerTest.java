package mellevex.dcprocessing;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.Test;

import mellevex.TestHome;

/** A viewer on the stream server's WebSocket: the probe, then a table of a study file. */
public class ImageStreamServerTest {

  @Test
  public void viewerProbesAndStreamsOverTheSocket() throws Exception {
    Path home = TestHome.use("imagestreamserver");
    Path study = home.resolve("data/cache/1.2.3.13");
    for (String repo : new String[] { "studies", "processed", "cache" }) // runtime files copied from home/
      mellevex.util.Helper.removeDirectoryRecursively(home.resolve("data/" + repo).toString());
    Files.createDirectories(study);
    Files.copy(Paths.get("src/test/resources/ct1.dcm"), study.resolve("ct1_1.raw")); // any file streams
    // Port 0 picks a free port, read back from the first connector below.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler(server, "/");
    WebSocketServerContainerInitializer.configure(context, (sc, container) -> container.addEndpoint(ImageStreamServer.class));
    server.start();
    try {
      LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<String>();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
          URI.create("ws://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cases/imgstream"),
          new WebSocket.Listener() {
            // A text message may arrive in fragments; they are gathered here until the last one.
            StringBuilder text = new StringBuilder();
            boolean streaming; // past the probe's payloads

            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
              text.append(data);
              if (last) {
                // Pings are sent straight back instead of queued so the server can time the round
                // trip and finish its probe.
                if (text.charAt(0) == 'A')
                  w.sendText(text.toString(), true); // echo the ping
                else
                  texts.add(text.toString());
                // From the first R header on, binary messages are stream data; before that they
                // belong to the probe.
                streaming |= text.charAt(0) == 'R';
                text.setLength(0);
              }
              // The JDK client delivers no further message until one more is requested.
              w.request(1);
              return null;
            }

            public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
              byte[] b = new byte[data.remaining()];
              data.get(b);
              if (streaming)
                bytes.write(b, 0, b.length);
              w.request(1);
              return null;
            }
          }).join();
      ws.sendText("METRIC", true).join();
      // poll returns null after 30 s, which then fails the test.
      assertTrue(texts.poll(30, TimeUnit.SECONDS).startsWith("M"));
      ws.sendText("STUDIES 1.2.3.13", true).join();
      assertEquals("STUDIES true", texts.poll(30, TimeUnit.SECONDS));
      // Table 7 with one row, id 3, naming ct1_1.raw.
      ws.sendText("TABLE 7:3;-1;0;ct1_1.raw;0;-1", true).join();
      List<String> got = new ArrayList<String>(); // the reply races the stream
      // The loop reads until both the reply and D7 have arrived, in either order; a null means a
      // timeout and fails at once.
      while (!got.containsAll(Arrays.asList("TABLE true", "D7"))) {
        got.add(texts.poll(30, TimeUnit.SECONDS));
        assertNotNull(got.toString(), got.get(got.size() - 1));
      }
      byte[] file = Files.readAllBytes(study.resolve("ct1_1.raw"));
      // The R header starts with the table, the row and the file's full length, followed by the
      // offset 0.
      assertTrue(got.toString(), got.stream().anyMatch(t -> t.startsWith("R7;3;" + file.length + ";0;")));
      assertArrayEquals(file, bytes.toByteArray());
      // The server logs the viewer's address when it starts a file.
      assertTrue(TestHome.read(home.resolve("log/streamer.log")).contains("[127.0.0.1] START "));
      ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    } finally {
      server.stop();
    }
  }
}
