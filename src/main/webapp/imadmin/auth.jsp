<%@ include file="admin.jspf" %><%
  // the system's authentication target (auth.conf), for users and groups that name none
  if ("POST".equals(request.getMethod())) {
    IMAdminToolbox.setSysAuthTarget(request.getParameter("target"));
    msg = "Saved.";
  }
  String current = IMAdminToolbox.getSysAuthTarget();
%><html><head><title>Authentication</title></head><body>
<p><a href="users.jsp">Users</a></p>
<% if (msg != null) { %><p id="msg"><%= msg %></p><% } %>
<form method="post" action="auth.jsp">System authentication target <select name="target">
<% for (String t : new mellevex.types.enumeration.IMTypeGRAT().enumValues()) if (!t.equals(IMAdminToolbox.AUTH_SYS)) { %><option<%= t.equals(current) ? " selected" : "" %>><%= Helper.htmlEncode(t) %><% } %>
</select> <input type="submit" value="Save"></form>
</body></html>
