package mellevex.dcprocessing;

/** One link to a viewer; messages keep their boundaries, and both sends are thread-safe. */
public interface ImageStreamConnector {

  void send(String msg);

  /**
   * off and len choose the bytes of buf sent as one binary message.
   */
  void send(byte[] buf, int off, int len);

  /** The peer address, for the log. */
  String getIP();
}
