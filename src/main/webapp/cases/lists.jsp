<%@ page import="mellevex.imsession.*, mellevex.actions.UserList, mellevex.lists.GenericUserList, mellevex.jsputil.FilterClauseToolbox, mellevex.util.Helper, mellevex.dotcom.proliferate.ProliferateUserListRename, mellevex.http.RMISubstitute.RMIContext, java.io.File, java.util.*" %><%
  // The worklists of the signed-in user: create or change one (cAction=save, the list named by cList,
  // its settings cFields, cSorts, cPageSize, qf_<COLID>, cCompoundLists), rename (cNewName) or delete it.
  IMSession imSession = new IMSession(request);
  imSession.out = out;
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String user = imSession.regID;
  String folder = FilterClauseToolbox.getFilterDirectoryName(user);
  String cAction = request.getParameter("cAction"), cList = request.getParameter("cList"), message = "";
  if (cAction != null && cList != null && cList.length() > 0) {
    UserList ul = new UserList();
    ul.setUser(user);
    ul.setList(cList);
    ul.setListUserRights(imSession.regRights);
    ul.acquireListLock();
    try {
      if ("save".equals(cAction)) {
        if (!ul.updateActions(imSession.imRequest, imSession)) message = "The actions of the list failed.";
        GenericUserList.proliferateFiles(ul.save(0, imSession.imRequest, imSession));
      } else if ("rename".equals(cAction)) {
        // built before the rename, from the list's current name; renames here, then on every device
        ProliferateUserListRename item = new ProliferateUserListRename(ul, request.getParameter("cNewName"));
        if (item.run(new RMIContext()) != 0) message = "" + item.m_error.getMessage();
      } else if ("delete".equals(cAction)) {
        GenericUserList.proliferateFiles(ul.delete(imSession, true));
      }
    } catch (mellevex.exception.IMGeneralException e) {
      message = e.getMessage();
    } finally {
      ul.releaseListLock();
    }
  }
  List<String> names = new ArrayList<String>();
  String[] files = new File(folder).list();
  for (int i = 0; files != null && i < files.length; i++) if (files[i].endsWith(".rec")) names.add(files[i]);
  Collections.sort(names);
  String[] fields = { "PANM", "PAID", "DATE", "MODY", "DSCR", "BDYP", "STAT", "ACCN", "N___" };
%><html><head><title>Lists</title></head><body>
<p>Lists of <b><%= Helper.htmlEncode(user) %></b>. <span id="message"><%= Helper.htmlEncode(message) %></span></p>
<table border=1><tr><th>List</th><th>Studies</th><th>Members</th><th>Filter</th><th>Actions</th><th></th></tr>
<% for (String n : names) { String l = n.substring(0, n.length() - 4);
     int count = GenericUserList.countListElements(imSession, new mellevex.lists.ListDescriptor(0, user, l));
     UserList ul = new UserList();
     ul.setUser(user);
     ul.setList(l);
     ul.setListUserRights(imSession.regRights); %>
<tr class="list" id="<%= Helper.htmlEncode(l) %>"><td><a href="/cases/index.jsp?cList=<%= Helper.URLEncode(l) %>"><%= Helper.htmlEncode(l) %></a></td>
<td class="count"><%= count %></td><td><%= Helper.htmlEncode(GenericUserList.getProperty(0, user, l, GenericUserList.COMPOUNDLISTS).replace('\n', ' ')) %></td>
<td><%= Helper.htmlEncode(FilterClauseToolbox.getFilterClause(folder + "/" + n)) %></td><td class="actions"><%= String.join(" ", ul.getActionsNameArray()) %>:<%= ul.getActionsStates() %></td>
<td><form method="post"><input type="hidden" name="cList" value="<%= Helper.htmlEncode(l) %>"><input name="cNewName" size=8>
<button name="cAction" value="rename">Rename</button> <button name="cAction" value="delete">Delete</button></form></td></tr>
<% } %></table>
<h3>Save a list</h3>
<form method="post"><input type="hidden" name="cAction" value="save">
Name <input name="cList"> Page size <input name="cPageSize" size=3 value="20"><br>
Fields <% for (String f : fields) { %><label><input type="checkbox" name="cFields" value="<%= f %>"><%= mellevex.imtables.IMBaseFieldManager.staticGetUiName(f) %></label> <% } %><br>
Sort <select name="cSorts"><% for (String f : fields) { %><option value="d_<%= f %>"><%= f %> descending</option><option value="a_<%= f %>"><%= f %> ascending</option><% } %></select><br>
Filters <% for (String f : new String[] { "PANM", "PAID", "MODY", "STAT", "BDYP" }) { %><%= f %> <input name="qf_<%= f %>" size=8> <% } %><br>
Members of a compound list (<tt>name;owner/name</tt>) <input name="cCompoundLists"><br>
Actions that are on also take the studies already in the list: <% for (mellevex.actions.DcAction a : mellevex.actions.DcActionManager.getActions()) { %><label><input type="checkbox" name="ActionApply<%= a.getName() %>" value="Yes"><%= a.getName() %></label> <% } %><br>
<button>Save</button></form></body></html>
