<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.ViewerProfileManager, mellevex.util.Helper, java.util.List" %><%--
  Copies the viewer profile of user "from" into the users "to" (separated by commas or spaces),
  without its UserSpecific block: a user with no profile gets a copy, the others a merge (force=1
  overwrites the merged blocks). Administrators only.
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null || !imSession.hasRight("A")) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String from = request.getParameter("from"), to = request.getParameter("to");
  String result = null;
  if (from != null && to != null) {
    ViewerProfileManager vpm = new ViewerProfileManager(from);
    if (!vpm.profileExists)
      result = from + " has no profile";
    else {
      vpm.removeUserSensitiveData();
      List<String> failed = vpm.updateProfile(to.trim().split("[,\\s]+"), request.getParameter("force") != null);
      result = failed.isEmpty() ? "copied" : "failed: " + String.join(", ", failed);
    }
  }
%><html><head><title>Copy viewer profile</title></head><body>
<% if (result != null) { %><p id="result"><%= Helper.htmlEncode(result) %></p><% } %>
<form method="post" action="/imadmin/copyProfile.jsp">
From <input name="from"> to <input name="to"> <label><input type="checkbox" name="force" value="1"> overwrite</label>
<input type="submit" value="Copy"></form></body></html>
