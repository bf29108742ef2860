<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.dcprocessing.StudyRemover, java.util.*" %><%--
  A signed-in user deletes a study: cStudy=<uid> (cForce=yes deletes it even when it is not
  deletable); with cFile=<object file>&cFile=... only those objects, through the device that owns
  the study when this device is DB-only. Answers "#RESULT: OK" or "#RESULT: FAILED" (a failure
  reported by an IMException: its message on the next line).
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String study = request.getParameter("cStudy");
  String[] files = request.getParameterValues("cFile");
  try {
    boolean done = files == null
        ? StudyRemover.removeStudy(null, study, null, imSession.regID, "yes".equals(request.getParameter("cForce")))
        : StudyRemover.rmiRemoveFiles(null, study, imSession.regID, new Vector<String>(Arrays.asList(files)), null);
    out.print(done ? "#RESULT: OK\n" : "#RESULT: FAILED\n");
  } catch (mellevex.exception.IMException e) {
    out.print("#RESULT: FAILED\n" + e.getMessage() + "\n");
  }
%>
