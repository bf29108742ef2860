<%@ include file="admin.jspf" %><%
  // the user form: create (qn_ID), edit (cID), delete
  String id = request.getParameter("cID");
  if ("POST".equals(request.getMethod()))
    try {
      if (request.getParameter("delete") != null) {
        msg = IMAdminToolbox.deleteUser(imSession, id) ? "User " + id + " deleted." : "Deleting user " + id + " failed.";
        id = null;
      } else {
        IMAdminToolbox.saveUser(imSession);
        if (id == null)
          id = request.getParameter("qn_ID").replace(' ', '_');
        msg = "User " + id + " saved" + ("yes".equals(request.getAttribute("changePWD")) ? " with the password " + request.getParameter("qn_ID") + "1." : ".");
      }
    } catch (IMException e) {
      msg = e.getMessage();
    }
  List<String> ids = new ArrayList<String>();
  Map<String, String> row = readRow("ACCESSTBL", id, ids);
  if (row.isEmpty())
    id = null;
%><html><head><title>Users</title><script src="/main/imscript.js"></script></head><body>
<% if (msg != null) { %><p id="msg"><%= Helper.htmlEncode(msg) %></p><% } %>
<p><a href="users.jsp">New user</a> | <a href="groups.jsp">Groups</a> | <a href="copylists.jsp">Copy lists</a> | <a href="auth.jsp">Authentication</a></p>
<p><% for (String u : ids) { %><a href="users.jsp?cID=<%= Helper.URLEncode(u) %>"><%= Helper.htmlEncode(u) %></a> <% } %></p>
<form method="post" action="users.jsp"><table>
<% if (id == null) { %>
<tr><td>ID<td><input name="qn_ID">
<tr><td>Template user<td><% for (String u : ids) { %><label><input type="radio" name="cTempID" value="<%= Helper.htmlEncode(u) %>"><%= Helper.htmlEncode(u) %></label> <% } %>
<% } else { %><tr><td>ID<td><b><%= Helper.htmlEncode(id) %></b><input type="hidden" name="cID" value="<%= Helper.htmlEncode(id) %>"><% } %>
<tr><td>Password<td><input type="password" name="qn_PW1"> again <input type="password" name="qn_PW2">
<%= fieldRows(new String[] { "UGRP", "USAT", "RIGH" }, row, imSession) %>
<tr><td>Note<td><textarea name="qn_NOTE"><%= Helper.htmlEncode(id == null ? "" : Helper.readTextFile(IMEnv.getEnv("USERS_DATA") + "/" + id + "/note.txt")) %></textarea>
</table><input type="submit" value="Save"><% if (id != null) { %> <input type="submit" name="delete" value="Delete"><% } %></form>
</body></html>
