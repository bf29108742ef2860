<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.jsputil.DotcomToolbox" %><%--
  Receives a config file ("name") that a neighbouring device hands on (POST body; proliferate.sh);
  with dir=USERS_DATA, "name" is a file of a user's folder.
--%><% DotcomToolbox.receiveFile(request.getParameter("dir"), request.getParameter("name"), request.getInputStream()); %>
