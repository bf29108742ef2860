<%@ page import="mellevex.imsession.*, mellevex.types.IMType, java.sql.*" %><%
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String cMode = request.getParameter("cMode");
  if ("prefetch".equals(cMode)) {  // the prefetch feed of a viewer workstation
    response.setContentType("text/plain");
    mellevex.jsputil.WorklistToolbox.doPrefetch(imSession);
    return;
  }
  if ("json".equals(cMode)) {  // one page of a list: cList (or default), cSearch, cContext, cPageSize
    response.setContentType("application/json");
    String ps = request.getParameter("cPageSize");
    out.print(mellevex.jsputil.WorklistToolbox.getListJSON(imSession, request.getParameter("cList"),
        request.getParameter("cSearch"), request.getParameter("cContext"), ps == null ? 20 : Integer.parseInt(ps)));
    return;
  }
  if (request.getParameter("PrevNextContext") != null) {  // the viewer's next (isPrev=true: previous) study in the worklist order (cList: the list's)
    response.setContentType("text/plain");
    if (request.getParameter("cList") != null) {
      imSession.imRequest.getListDescriptor().process(0, imSession.regID, imSession.imRequest);
      imSession.imRequest.expandList();
    }
    out.print(String.valueOf(mellevex.jsputil.WorklistToolbox.getPrevNextStudy(imSession, null)));
    return;
  }
  if (request.getParameter("cList") != null) {  // a page of a list: the request's cFields, cSorts, cPage, cPageSize, qf_<COLID>, else the list's
    String list = request.getParameter("cList");
    mellevex.lists.ListDescriptor ld = imSession.imRequest.getListDescriptor();
    ld.process(0, imSession.regID, imSession.imRequest);
    if (!"default".equals(list) && !new java.io.File(ld.getFileName()).exists()) {  // refused as in cMode=json
%><html><head><title>mellevex</title></head><body>
<p id="error">The referred list (<%= mellevex.util.Helper.htmlEncode(ld.getListOwner() + "/" + ld.getListName()) %>) does not exist.</p></body></html><%
      return;
    }
    imSession.imRequest.expandList();
    mellevex.imtables.WorklistTableParams wtp = new mellevex.imtables.WorklistTableParams(imSession, imSession.regID, imSession.hasRight("A"), false);
    wtp.setDefaults("/cases/index.jsp", imSession);
    mellevex.imtables.WorklistResult wr = new mellevex.imtables.WorklistResult(imSession, wtp);
    String[] fields = wtp.getFields();
%><html><head><title>mellevex</title></head><body>
<p>List <b id="list"><%= mellevex.util.Helper.htmlEncode(list) %></b>: <span id="count"><%= wr.countAll() %></span> studies. <a href="/cases/lists.jsp">Lists</a></p>
<table border=1><tr><% for (String c : fields) { %><th><%= mellevex.imtables.IMBaseFieldManager.staticGetUiName(c) %></th><% } %></tr>
<% while (wr.next()) { %><tr class="study" id="<%= wr.getValue("SYUI") %>"><% for (String c : fields) { String v = wr.getValue(c); %><td><%= mellevex.util.Helper.htmlEncode(v == null ? "" : mellevex.imtables.IMBaseFieldManager.DEFAULTFIELDMANAGER.displayText(v, c, wr, new java.util.Properties())) %></td><% } %></tr>
<% } wr.close(); %></table></body></html><%
    return;
  }
  String[] colids = { "PANM", "PAID", "SYDT", "MODY", "CMNT" };
%><html><head><title>mellevex</title><script src="/main/imscript.js"></script></head><body>
<p>Signed in as <b id="user"><%= mellevex.util.Helper.htmlEncode(imSession.regID) %></b></p>
<table border=1><tr><% for (String c : colids) { %><th><%= mellevex.imtables.IMBaseFieldManager.staticGetUiName(c) %></th><% } %></tr>
<% try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("select * from " + IMEnv.getEnv("STUDYTBL") + " where MAINST >= 0 order by STYIUID")) {
     while (rs.next()) { %><tr><% for (String c : colids) { %><td><%= IMType.getTypeForColid(c).display(IMType.getValueFromRS(rs, mellevex.imtables.IMBaseFieldManager.staticGetDbName(c))) %></td><% } %>
<td><a href="javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=<%= rs.getString("STYIUID") %>&cField=CMNT', 'Comments')">...</a></td></tr>
<% } } %></table></body></html>
