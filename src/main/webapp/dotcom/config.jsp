<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.dotcom.DotcomConfig" %><%--
  The diagnostic dump of the Dotcom configuration: this server's id, its devices and the tree.
--%><% DotcomConfig.getConfig().print(out); %>
