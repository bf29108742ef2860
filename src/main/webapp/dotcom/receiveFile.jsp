<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.jsputil.DotcomToolbox" %><%--
  Receives a config file ("name") that a neighbouring device hands on (POST body; proliferate.sh).
--%><% DotcomToolbox.receiveFile(request.getParameter("name"), request.getInputStream()); %>
