<%@ page import="mellevex.imsession.IMSession, mellevex.layout.*, mellevex.layout.datasource.*, java.util.Properties" %><%
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  // one layout part: a study's field in a text area (field, cols, rows, ispreformatted may be given)
  Properties part = new Properties();
  part.setProperty("macro", "input.TextAreaInputMacro");
  part.setProperty("field", "CMNT");
  part.setProperty("htmlfield", "CMNH");
  part.setProperty("checksumfield", "CMNS");
  for (String key : new String[] { "field", "cols", "rows", "ispreformatted" })
    if (request.getParameter(key) != null)
      part.setProperty(key, request.getParameter(key));
  OperatingMode mode = OperatingMode.valueOf(request.getParameter("mode") == null ? "VIEWING" : request.getParameter("mode"));
  DBLayoutDataSource source = new DBLayoutDataSource(imSession, request.getParameter("study"));
  String name = source.getFormInputName(new mellevex.layout.datasource.pointer.FieldPointer(part.getProperty("field")));
%><html><head><title>mellevex</title><script src="/main/imscript.js"></script></head><body>
<form name="saveForm">
<%= new LayoutPart(part).createMacro().getHtml("", mode, source, null) %>
<% if (mode == OperatingMode.EDITING) { %><br>Words <input name="<%= name %>wc" size=5 readonly> Characters <input name="<%= name %>cc" size=6 readonly><% } %>
</form></body></html>
