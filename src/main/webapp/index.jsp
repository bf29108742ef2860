<%-- The start page, where refusals lead back to: the worklist. --%><% response.sendRedirect("/cases/index.jsp"); %>
