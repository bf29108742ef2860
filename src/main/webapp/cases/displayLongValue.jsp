<%@ page import="mellevex.imsession.IMSession, mellevex.types.IMType, mellevex.util.Helper" %><%
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String field = request.getParameter("cField");
  String value = Helper.readValueFromDicom(request.getParameter("cRowID"), field);
%><html><head><title><%= Helper.htmlEncode(mellevex.imtables.IMBaseFieldManager.staticGetUiName(field)) %></title></head><body>
<%= IMType.getTypeForColid(field).displayFullFormatted(value) %>
</body></html>
