<%@ page import="mellevex.imsession.IMSession, mellevex.exception.IMException" %><%
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  String error = null;
  if (request.getParameter("userid") != null) {
    try {
      imSession.login(request.getParameter("userid"), request.getParameter("password"), response);
      response.sendRedirect("/cases/index.jsp");
      return;
    } catch (IMException e) {
      error = e.getMessage();
    }
  }
%><html><head><title>mellevex sign in</title></head><body>
<% if (error != null) { %><p id="error"><%= mellevex.util.Helper.htmlEncode(error) %></p><% } %>
<form method="post" action="/login.jsp">
User <input name="userid"> Password <input type="password" name="password"> <input type="submit" value="Sign in">
</form></body></html>
