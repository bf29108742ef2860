<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.dotcom.DotcomConfig" %><%--
  Answers a neighbouring device that collects the Dotcom tree: this device's side of it, without
  the asking device "from". Without "from" it collects the whole tree again and saves it here.
--%><% DotcomConfig.reCollect(out, request.getParameter("from")); %>
