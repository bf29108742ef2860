<%@ page import="mellevex.dcprocessing.Frame,java.nio.file.Files,java.nio.file.Paths" %><%--
  The viewer's frame request (named in the prefetch header of cases/index.jsp): makes, or finds,
  the cached rendition f=<studyUID>/<object>_<frame>[.<W>x<H>][q].<ext> and sends it.
--%><%
  Frame frame = new Frame(request.getParameter("f"));
  frame.checkAndCreateImage();
  String name = frame.getImageFileName();
  response.setContentType(name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
  response.setContentLengthLong(Files.size(Paths.get(name)));
  Files.copy(Paths.get(name), response.getOutputStream());
%>
