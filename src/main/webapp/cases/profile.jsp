<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.jsputil.ViewerProfileManager" %><%--
  The viewer's profile files. GET name=<file> (default profile.ini): the signed-in user's file, with
  fallback=1 the group's when the user has none, with group=1 the group's. POST name=<file>&data=<text>:
  stores the file in the user's folder and answers OK or ERROR: ...
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String name = request.getParameter("name") == null ? "profile.ini" : request.getParameter("name");
  if ("POST".equals(request.getMethod()))
    out.print(ViewerProfileManager.writeUserProfileXML(imSession, name, request.getParameter("data")));
  else if (request.getParameter("group") != null)
    out.print(ViewerProfileManager.getGroupProfileData(imSession, name));
  else
    out.print(ViewerProfileManager.getUserProfileData(imSession, name, request.getParameter("fallback") != null));
%>