<%@ page import="mellevex.imsession.*, mellevex.util.IMKey, java.sql.*" %><%--
  The packed study of the prefetch feed (WorklistToolbox.sendPrefetchingStudy): f=<study UID>, cKey the
  study's key for the viewer's session (IMKey.genStudyKey). Sends the study's blob of derived images
  (Herpablob, indexed by Herpaentry: see mellevex.dcprocessing.Herpa).
--%><%
  IMSession imSession = new IMSession(request);
  String uid = request.getParameter("f");
  if (imSession.regID == null || uid == null || !IMKey.genStudyKey(uid, imSession._sid).equals(request.getParameter("cKey"))) {
    response.sendError(403);
    return;
  }
  try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select DATA from Herpablob where NAME=?")) {
    ps.setString(1, uid);
    ResultSet rs = ps.executeQuery();
    if (!rs.next()) {
      response.sendError(404);
      return;
    }
    byte[] data = rs.getBytes(1);
    response.setContentType("application/octet-stream");
    response.setContentLength(data.length);
    response.getOutputStream().write(data);
  }
%>