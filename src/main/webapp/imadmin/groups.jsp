<%@ include file="admin.jspf" %><%
  // the group form: create (qn_ID), edit (cID), delete
  String id = request.getParameter("cID");
  if ("POST".equals(request.getMethod()))
    try {
      if (request.getParameter("delete") != null) {
        msg = IMAdminToolbox.deleteGroup(imSession, id) ? "Group " + id + " deleted." : "Deleting group " + id + " failed.";
        id = null;
      } else {
        IMAdminToolbox.saveGroup(imSession);
        if (id == null)
          id = request.getParameter("qn_ID").replace(' ', '_');
        msg = "Group " + id + " saved.";
      }
    } catch (IMException e) {
      msg = e.getMessage();
    }
  List<String> ids = new ArrayList<String>();
  Map<String, String> row = readRow("GROUPSTBL", id, ids);
  if (row.isEmpty())
    id = null;
%><html><head><title>Groups</title><script src="/main/imscript.js"></script></head><body>
<% if (msg != null) { %><p id="msg"><%= Helper.htmlEncode(msg) %></p><% } %>
<p><a href="groups.jsp">New group</a> | <a href="users.jsp">Users</a></p>
<p><% for (String g : ids) { %><a href="groups.jsp?cID=<%= Helper.URLEncode(g) %>"><%= Helper.htmlEncode(g) %></a> <% } %></p>
<form method="post" action="groups.jsp"><table>
<% if (id == null) { %><tr><td>ID<td><input name="qn_ID">
<% } else { %><tr><td>ID<td><b><%= Helper.htmlEncode(id) %></b><input type="hidden" name="cID" value="<%= Helper.htmlEncode(id) %>"><% } %>
<%= fieldRows(new String[] { "GRAT", "RIGH" }, row, imSession) %>
<tr><td>Note<td><textarea name="qn_NOTE"><%= Helper.htmlEncode(id == null ? "" : Helper.readTextFile(IMEnv.getEnv("USERS_DATA") + "/#" + id + "/groupnote.txt")) %></textarea>
</table><input type="submit" value="Save"><% if (id != null) { %> <input type="submit" name="delete" value="Delete"><% } %></form>
</body></html>
