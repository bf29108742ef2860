<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.jsputil.PriorToolbox, mellevex.imtables.*, mellevex.dcprocessing.PriorRetrieveManager, mellevex.tables.TableParams, mellevex.taskd.IMScriptContext, mellevex.util.Helper" %><%--
  The prior studies of a study (signed in): cStudy=<uid>; cLocalOnly=true shows this device's
  studies only, with a checkbox per study; cFields, cSorts, cPage, cPageSize as on the worklist.
  Otherwise the checkboxes pick priors to retrieve, pre-checked for those retrieved automatically;
  posting them (cPrior=<device> <uid>) starts their retrieve from the Q/R device or archive server.
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  imSession.out = out;
  String[] picked = "POST".equals(request.getMethod()) ? request.getParameterValues("cPrior") : null;
  StringBuilder done = new StringBuilder();
  IMScriptContext ctx = new IMScriptContext(new IMScriptContext.JobInfo(imSession.regID, "Retrieving priors"));
  for (int i = 0; picked != null && i < picked.length; i++) {
    String[] pick = picked[i].split(" ", 2);
    boolean started = false;
    if (pick.length == 2 && RelevantResult.hasArchive() && mellevex.dotcom.DotcomConfig.getConfig().getArchiveServers().contains(pick[0])) {
      java.util.Properties arcRequest = new java.util.Properties();
      arcRequest.setProperty(pick[1], pick[0]);
      started = PriorToolbox.startRetrieveFromArchive(imSession, ctx, arcRequest);
    } else
      started = pick.length == 2 && PriorToolbox.startRetrieveFromQR(pick[0], pick[1], imSession, ctx);
    done.append("<p>Retrieve of " + Helper.htmlEncode(picked[i]) + (started ? " started" : " failed") + "</p>\n");
  }
  String study = request.getParameter("cStudy");
  boolean localOnly = "true".equals(request.getParameter("cLocalOnly"));
  TableParams tp = PriorToolbox.createTableParams(imSession);
  RelevantResult res = PriorToolbox.getPriorResult(imSession, study, tp, localOnly ? 1 : 0, null, localOnly);
  PriorRetrieveManager.SinglePriorRetrieveManager manager = PriorRetrieveManager.createSingleRetrieveManager(imSession, study);
  manager.process(res, imSession);
  RelevantCheckbox box = new RelevantCheckbox(null, "cPrior", "SYUI", manager, localOnly, false);
%><html><body><%= done %><h3>Prior studies of <%= Helper.htmlEncode(study) %></h3>
<form method="post"><table border="1"><tr><th></th><th>Source</th><% for (String f : tp.getFields()) { %><th><%= Helper.htmlEncode(f) %></th><% } %></tr>
<% while (res.next()) { %><tr><td><%= box.getContent(imSession, res, null) %></td><td><%= res.getRecordSource() %></td><% for (String f : tp.getFields()) { %><td><%= Helper.htmlEncode(res.getValue(f)) %></td><% } %></tr>
<% } res.close(); %></table><% if (!localOnly) { %><input type="submit" value="Retrieve"><% } %></form></body></html>
