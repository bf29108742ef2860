<%@ page import="mellevex.imsession.*, mellevex.types.IMType, java.sql.*" %><%
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String[] colids = { "PANM", "PAID", "SYDT", "MODY", "CMNT" };
%><html><head><title>mellevex</title><script src="/main/imscript.js"></script></head><body>
<p>Signed in as <b id="user"><%= mellevex.util.Helper.htmlEncode(imSession.regID) %></b></p>
<table border=1><tr><% for (String c : colids) { %><th><%= mellevex.imtables.IMBaseFieldManager.staticGetUiName(c) %></th><% } %></tr>
<% try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("select * from " + IMEnv.getEnv("STUDYTBL") + " order by STYIUID")) {
     while (rs.next()) { %><tr><% for (String c : colids) { %><td><%= IMType.getTypeForColid(c).display(IMType.getValueFromRS(rs, mellevex.imtables.IMBaseFieldManager.staticGetDbName(c))) %></td><% } %>
<td><a href="javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=<%= rs.getString("STYIUID") %>&cField=CMNT', 'Comments')">...</a></td></tr>
<% } } %></table></body></html>
