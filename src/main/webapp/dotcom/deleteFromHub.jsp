<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.dcprocessing.StudyRemover, mellevex.util.Helper" %><%--
  Asked by a DB-only hub (StudyRemover.checkRemovableAtHub): cOper=Check&cStudy=<uid>&cStudy=...
  Answers "#RESULT: OK" and a line "STUDY-NR: <uid>" for each study that may be deleted here,
  or "#RESULT: ERROR <reason>".
--%><%
  try {
    if (!"Check".equals(request.getParameter("cOper")))
      throw new IllegalArgumentException("unknown cOper " + request.getParameter("cOper"));
    StringBuilder answer = new StringBuilder("#RESULT: OK\n");
    for (String study : StudyRemover.checkRemovable(request.getParameterValues("cStudy")))
      answer.append("STUDY-NR: ").append(study).append('\n');
    out.print(answer);
  } catch (Exception e) {
    Helper.ERRORLOG("deleteFromHub.jsp", Helper.throwable2String(e));
    out.print("#RESULT: ERROR " + e.getMessage() + "\n");
  }
%>
