<%@ include file="admin.jspf" %><%
  // copies worklist filters of one user to others
  String src = request.getParameter("src");
  List<String> errors = null;
  if ("POST".equals(request.getMethod()) && request.getParameterValues("target") != null)
    errors = IMAdminToolbox.copyLists(imSession, request.getParameterValues("list"), src, request.getParameterValues("target"));
  List<String> ids = new ArrayList<String>();
  readRow("ACCESSTBL", null, ids);
  String[] files = src == null ? null : new File(IMEnv.getEnv("USERS_DATA") + "/" + src + "/filters").list();
%><html><head><title>Copy lists</title></head><body>
<p><a href="users.jsp">Users</a></p>
<% if (errors != null) { %><p id="msg"><%= errors.isEmpty() ? "Lists copied." : Helper.htmlEncode(String.join("\n", errors), false, true) %></p><% } %>
<form method="post" action="copylists.jsp">
From <select name="src" onchange="this.form.submit()"><option value="">- - -<% for (String u : ids) { %><option<%= u.equals(src) ? " selected" : "" %>><%= Helper.htmlEncode(u) %><% } %></select>
<% if (files != null) { %><p>Lists: <% for (String f : files) if (f.endsWith(".rec")) { String l = f.substring(0, f.length() - 4); %>
<label><input type="checkbox" name="list" value="<%= Helper.htmlEncode(l) %>"><%= Helper.htmlEncode(l) %></label><% } %></p>
<p>To <select name="target" multiple><% for (String u : ids) if (!u.equals(src)) { %><option><%= Helper.htmlEncode(u) %><% } %></select>
<input type="submit" value="Copy"></p><% } %></form>
</body></html>
