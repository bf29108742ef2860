package mellevex.dcprocessing;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import mellevex.util.Helper;

/**
 * The stream server: one WebSocket per viewer, owning that viewer's ImageStreamer, which sends
 * over this socket (its controller and only connector). The viewer's text messages, a word and
 * its argument; a reply starts with the same word:
 * <pre>
 *   STUDIES uid;uid...      initStudyTable (also BENCHMARK, BENCHMARK2); reply STUDIES true|false
 *   TABLE id:row:row...     newTable, rows id;previousIndex;studyIdx;name;from;to; reply TABLE true|false
 *   A&lt;id&gt;;&lt;size&gt;;&lt;nanoTime&gt;  a ping echoed unchanged: PingReturned
 *   METRIC [KB/ms]          startMetric, or initMetric with a known rate
 *   SET name=value;...      SetParameters; reply SET with all five values
 *   STATS                   reply STATS GetStatistics
 *   DONE                    setDone; closing the socket does the same
 * </pre>
 */
@ServerEndpoint("/cases/imgstream")
public class ImageStreamServer implements ImageStreamConnector {

  private Session m_session;
  private ImageStreamer m_streamer;

  @OnOpen
  public void open(Session session) {
    m_session = session;
    // Each socket gets its own streamer, given this endpoint as its controller and then as its
    // connector.
    m_streamer = new ImageStreamer(this, session.getId());
    m_streamer.addConnector(this);
  }

  @OnMessage
  public void message(String msg) {
    // The word runs to the first space; without a space the whole message is the word and the
    // argument is empty.
    int sp = msg.indexOf(' ');
    String word = sp < 0 ? msg : msg.substring(0, sp);
    String arg = sp < 0 ? "" : msg.substring(sp + 1);
    // Tested first, so every message starting with "A" is a ping, passed on without its "A".
    if (word.startsWith("A"))
      m_streamer.PingReturned(msg.substring(1));
    else if (word.equals("STUDIES"))
      send("STUDIES " + m_streamer.initStudyTable(arg));
    else if (word.equals("TABLE"))
      send("TABLE " + m_streamer.newTable(arg));
    else if (word.equals("METRIC") && arg.isEmpty())
      m_streamer.startMetric();
    else if (word.equals("METRIC"))
      m_streamer.initMetric(Float.parseFloat(arg));
    else if (word.equals("SET"))
      send("SET " + m_streamer.SetParameters(arg));
    else if (word.equals("STATS"))
      send("STATS " + m_streamer.GetStatistics());
    else if (word.equals("DONE"))
      m_streamer.setDone();
    else
      send("E unknown message " + word);
  }

  @OnClose
  public void close() {
    // Closing the socket stops the streamer just as DONE does.
    m_streamer.setDone();
  }

  @OnError
  public void error(Throwable t) {
    Helper.ERRORLOG("IMGSTREAM [" + getIP() + "] " + Helper.toString(t));
  }

  // The streamer calls these from its own thread while holding its lock, so a lost socket marks
  // it done only after this lock is released.
  public void send(String msg) {
    try {
      // One send at a time on the basic remote, so messages from different threads are never
      // mixed.
      synchronized (this) {
        m_session.getBasicRemote().sendText(msg);
      }
    } catch (Exception e) {
      lost(e);
    }
  }

  public void send(byte[] buf, int off, int len) {
    try {
      synchronized (this) {
        m_session.getBasicRemote().sendBinary(ByteBuffer.wrap(buf, off, len));
      }
    } catch (Exception e) {
      lost(e);
    }
  }

  private void lost(Exception e) {
    Helper.ERRORLOG("IMGSTREAM [" + getIP() + "] send failed: " + e);
    // A failed send stops the streamer; nothing is resent.
    m_streamer.setDone();
  }

  public String getIP() {
    // When the container gives no InetSocketAddress, the property's string form is logged, "null"
    // when it is absent.
    Object a = m_session.getUserProperties().get("javax.websocket.endpoint.remoteAddress");
    return a instanceof InetSocketAddress ? ((InetSocketAddress) a).getAddress().getHostAddress() : String.valueOf(a);
  }
}
