package mellevex.jsputil;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/** Helpers of tabbed pages. */
public class TabToolbox {

  /** Writes the script with the popup functions (IMpopup, IMpopupHelp) that message and help links call. */
  public static void writeIMpopup(JspWriter out) throws IOException {
    // Only the script tag is written; the functions come from /main/imscript.js.
    out.println("<script src=\"/main/imscript.js\"></script>");
  }
}
