<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.tables.TableDescriptor, mellevex.util.Helper" %><%--
  The open orders (OrderResult), one row an order group (PSYU, or the order itself when it has
  none) with ONUM its number of orders; cGroup=<PSTYIUID> shows one group. cFields=<COLID>... (or
  the settings of the list cList) add columns.
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  TableDescriptor td = new TableDescriptor();
  td.setFieldManager(new OrderFieldManager());
  td.setTableParams(new WorklistTableParams(imSession, imSession.regID, false, true));
  OrderResult or = new OrderResult(td.getFieldManager(), td, new String[] { "PSYU", "PANM", "PAID", "THDT", "ONUM" },
      request.getParameter("cGroup"));
  String[] fields = or.getFields(td.getTableParams().getRequest().getVals("cFields"));
%><html><head><title>mellevex: orders</title></head><body>
<p><span id="count"><%= or.countAll() %></span> order groups. <a href="/cases/qcmerge.jsp">QC merge</a></p>
<table border=1><tr><% for (String c : fields) { %><th><%= IMBaseFieldManager.staticGetUiName(c) %></th><% } %></tr>
<% while (or.next()) { %><tr class="order"><% for (String c : fields) { String v = or.getValue(c); %><td><%= Helper.htmlEncode(v == null ? "" : v) %></td><% } %></tr>
<% } or.close(); %></table></body></html>
