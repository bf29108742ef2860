<%@ page import="mellevex.imsession.IMSession, mellevex.http.tabs.TabBean, mellevex.exception.*, mellevex.util.Helper" %><%
  // A tabbed page: the page header and the tab bar of the signed-in user (TabBean.makeTabs), behind the licence check.
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
%><html><head><title>mellevex</title><script src="/main/imscript.js"></script></head><body>
<% try {
     new TabBean().makeTabs(imSession, "/main/tabs.jsp", "IM");
   } catch (IMException e) {
     // refused: the header that needs no licence, then why
     TabBean.writeIMHeader(imSession, "IM");
     String title = e instanceof IMGeneralException ? ((IMGeneralException) e).title : "No license";
     String back = e instanceof IMGeneralException ? ((IMGeneralException) e).backLink : "/index.jsp"; %>
<h2><%= Helper.htmlEncode(title) %></h2><p id="refusal"><%= Helper.htmlEncode(e.getMessage()) %></p><p><a href="<%= back %>">Back</a></p>
<% } %></body></html>
