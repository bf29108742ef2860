package mellevex.jsputil;

import java.io.IOException;

import mellevex.imsession.IMSession;

/** Answers of the machine interface pages (httpIface, actionJsp). */
public class IfaceToolbox {

  /** Transient: the caller may try again later. Permanent: it may not. */
  public enum ErrorType { Transient, Permanent }

  /** Writes the error as the page's answer: <tt>ERROR &lt;type&gt;: &lt;message&gt;</tt>. */
  public static void printError(IMSession sess, ErrorType type, String message) throws IOException {
    // Newlines become spaces so that the answer stays on one line.
    sess.out.println("ERROR " + type + ": " + message.replace('\n', ' '));
  }
}
