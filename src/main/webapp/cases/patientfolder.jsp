<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.layout.datasource.PatientFolderDataSource, mellevex.util.Helper" %><%--
  The patient folder of a study (signed in): cStudy=<uid>, the study and its priors
  (PatientFolderDataSource; cLocalOnly=true: this device's only), the base study and the priors
  retrieved automatically marked.
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  imSession.out = out;
  String study = request.getParameter("cStudy");
  PatientFolderDataSource pf = new PatientFolderDataSource(study, imSession, "true".equals(request.getParameter("cLocalOnly")));
  String[] fields = { "SYUI", "DATE", "MODY", "DSCR", "NIMG" };
%><html><body><h3>Patient folder of <%= Helper.htmlEncode(pf.getBaseValue("PANM")) %></h3>
<table border="1"><tr><th></th><% for (String f : fields) { %><th><%= f %></th><% } %></tr>
<% for (int i = 0; i < pf.getRepeatCount(null); i++) { pf.setRepeatPointer(null, i); String uid = pf.getValue("SYUI"); %><tr><td><%= study.equals(uid) ? "base" : pf.isRelevant(uid) ? "auto-retrieve" : "" %></td><% for (String f : fields) { %><td><%= Helper.htmlEncode(pf.getValue(f)) %></td><% } %></tr>
<% } %></table></body></html>
