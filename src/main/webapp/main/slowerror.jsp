<%@ page import="mellevex.util.Helper" %><html><head><title>Query too slow</title></head><body>
<h3>The query took longer than <%= Helper.htmlEncode(String.valueOf(request.getParameter("cSeconds"))) %> seconds and was stopped</h3>
<p>Narrow the list's filters and try again.</p><pre><%= Helper.htmlEncode(String.valueOf(request.getParameter("cQuery"))) %></pre></body></html>
