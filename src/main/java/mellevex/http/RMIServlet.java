/*
 * Serves device-to-device calls: each POST body goes to RMISubstitute.receive, which writes the
 * serialized result or RMIException back as the response.
 */
package mellevex.http;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The receiving end of the calls between devices (RMISubstitute), served by every device. */
@WebServlet(RMISubstitute.PATH)
public class RMIServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Set before receive writes the body, because headers cannot change once the response is
    // committed.
    response.setContentType("application/x-java-serialized-object");
    RMISubstitute.receive(request.getInputStream(), response.getOutputStream());
  }
}
