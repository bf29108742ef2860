<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.tables.TableDescriptor, mellevex.util.Helper, java.util.Properties" %><%--
  QC merge (QCMergeResult): the orders due by today (cStudies=true: the studies), each with the
  studies that almost match it by matching.cfg or matching2.cfg, and their PANM, PAID, DATE, ACCN
  (cFields=<COLID>... adds columns to the rows).
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  boolean studies = "true".equals(request.getParameter("cStudies"));
  TableDescriptor td = new TableDescriptor();
  td.setFieldManager(new IMFieldManager());
  td.setTableParams(new WorklistTableParams(imSession, imSession.regID, false, true));
  QCMergeResult qc = new QCMergeResult(imSession, td, studies);
  String[] fields = qc.getFields(td.getTableParams().getFields());
  String[] studyFields = { "PANM", "PAID", "DATE", "ACCN" };
%><html><head><title>mellevex: QC merge</title></head><body>
<p><%= studies ? "Studies" : "Orders due by today" %>: <a href="/cases/qcmerge.jsp?cStudies=<%= !studies %>"><%= studies ? "orders" : "studies" %></a>, <a href="/cases/orders.jsp">open orders</a></p>
<table border=1><tr><% for (String c : fields) { %><th><%= IMBaseFieldManager.staticGetUiName(c) %></th><% } %><th>Candidate studies</th></tr>
<% while (qc.next()) { %><tr class="row" id="<%= qc.getValue("SYUI") %>"><% for (String c : fields) { String v = qc.getValue(c); %><td><%= Helper.htmlEncode(v == null ? "" : v) %></td><% } %><td>
<%   String[] cands = qc.getMatchingStudies();
     if (cands != null) for (String uid : cands) { Properties p = qc.getStudyPrp(uid, studyFields); %><div class="candidate" id="<%= uid %>"><%= uid %>:<% for (String f : studyFields) { %> <%= Helper.htmlEncode(p == null || p.getProperty(f) == null ? "" : p.getProperty(f)) %><% } %></div><% } %></td></tr>
<% } qc.close(); %></table></body></html>
