<%@ page import="java.io.File, java.util.*, mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.exception.*, mellevex.util.Helper, mellevex.dicom.*, mellevex.dicom.DicomMediaSession.*" %><%
  // Burns studies to DICOM media (DicomMediaCreator), behind the licence check of TabBean.makeTabs.
  // cStudy=<uid> (whole studies), cSeries=<uid>/<series UID>, cObject=<uid>/<SOP instance UID>;
  // cMediaType (CD), cCompression (AsIs), cViewer=true, cReports (AUTO|TRUE|FALSE), cProfileUser,
  // cCoercion (rules text). cSession=<id> shows the progress of a session.
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
%><html><head><title>mellevex</title><script src="/main/imscript.js"></script>
<% String id = request.getParameter("cSession");
   File dir = id != null && id.matches("[0-9.]+") ? DicomMediaSession.getSessionDir(id) : null;
   if (dir != null && !new File(dir, "cdimage.done").exists()) { %><meta http-equiv="refresh" content="2"><% } %>
</head><body>
<% try {
     new TabBean().makeTabs(imSession, "cd/burncd.jsp", "IM");
   } catch (IMException e) {
     // refused: the header that needs no licence, then why
     TabBean.writeIMHeader(imSession, "IM");
     String title = e instanceof IMGeneralException ? ((IMGeneralException) e).title : "No license";
     String back = e instanceof IMGeneralException ? ((IMGeneralException) e).backLink : "/index.jsp"; %>
<h2><%= Helper.htmlEncode(title) %></h2><p id="refusal"><%= Helper.htmlEncode(e.getMessage()) %></p><p><a href="<%= back %>">Back</a></p>
</body></html><%
     return;
   }
   if (dir != null) {
     for (String name : new String[] { "info.txt", "collect.log", "session.log", "collect.done", "cdimage.done" }) {
       String text = Helper.readTextFile(new File(dir, name).getPath()); %>
<h3><%= name %></h3><pre id="<%= name %>"><%= text == null ? "" : Helper.htmlEncode(text) %></pre>
<%   }
   } else if (request.getParameter("cStudy") != null || request.getParameter("cSeries") != null || request.getParameter("cObject") != null) {
     TreeMap<String, StudySubSet> studies = new TreeMap<String, StudySubSet>();
     Map<String, Set<String>> series = new TreeMap<String, Set<String>>(), objects = new TreeMap<String, Set<String>>();
     for (String kind : new String[] { "cSeries", "cObject" }) {
       String[] values = request.getParameterValues(kind);
       for (int i = 0; values != null && i < values.length; i++) {
         int slash = values[i].indexOf('/');
         if (slash < 1)
           continue;
         String study = values[i].substring(0, slash);
         series.putIfAbsent(study, new TreeSet<String>());
         objects.putIfAbsent(study, new TreeSet<String>());
         ("cSeries".equals(kind) ? series : objects).get(study).add(values[i].substring(slash + 1));
       }
     }
     for (String study : series.keySet())
       studies.put(study, new StudySubSet(series.get(study), objects.get(study)));
     String[] whole = request.getParameterValues("cStudy");
     for (int i = 0; whole != null && i < whole.length; i++)
       studies.put(whole[i], new StudySubSet());
     Vector<String> errors = new Vector<String>();
     DicomMediaCreator.check(studies, errors);
     for (String error : errors) { %><p class="error"><%= Helper.htmlEncode(error) %></p><% }
     if (!studies.isEmpty()) {
       String reports = request.getParameter("cReports");
       DicomMediaCreator creator = new DicomMediaCreator(imSession.regID, studies,
           request.getParameter("cMediaType") == null ? "CD" : request.getParameter("cMediaType"),
           request.getParameter("cCompression") == null ? "AsIs" : request.getParameter("cCompression"),
           "true".equals(request.getParameter("cViewer")), IncludeReports.valueOf(reports == null ? "AUTO" : reports));
       if (request.getParameter("cProfileUser") != null && !request.getParameter("cProfileUser").isEmpty())
         creator.setProfileUser(request.getParameter("cProfileUser"));
       if (request.getParameter("cCoercion") != null && !request.getParameter("cCoercion").isEmpty())
         creator.setCoercionRules(request.getParameter("cCoercion"));
       creator.start(); %>
<p>Media session <a id="session" href="/cd/burncd.jsp?cSession=<%= creator.getId() %>"><%= creator.getId() %></a> started.</p>
<%   }
   } else { %>
<form method="post" action="/cd/burncd.jsp">Studies: <input name="cStudy"> <select name="cMediaType"><option>CD</option><option>DVD</option><option>USB</option></select>
<select name="cCompression"><option>AsIs</option><option>Uncompressed</option><option>JPEG</option><option>JP2K</option></select>
<label><input type="checkbox" name="cViewer" value="true">viewer</label> <input type="submit" value="Burn"></form>
<% } %></body></html>
