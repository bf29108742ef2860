<%@ page contentType="text/xml; charset=UTF-8" import="mellevex.imsession.*, mellevex.jsputil.ViewerProfileManager, javax.xml.parsers.*, javax.xml.transform.*, javax.xml.transform.dom.DOMSource, javax.xml.transform.stream.StreamResult, org.w3c.dom.*" %><%--
  The viewer's XML configuration: the hanging protocols and rules of the user's profile, the
  settings (viewer.rec) and XML (viewer.xml) the viewer stored in the user's folder, and the
  SpeechMike buttons (WEB-INF/speechmike.properties united with CONF/speechmike.cfg).
  speechmike=1 gives the SpeechMike list alone, as key=value lines.
--%><%
  IMSession imSession = new IMSession(request);
  if (imSession.regID == null) {
    response.sendRedirect("/login.jsp");
    return;
  }
  String speechMikeDefaults = application.getRealPath("/WEB-INF/speechmike.properties");
  if (request.getParameter("speechmike") != null) {
    response.setContentType("text/plain; charset=UTF-8");
    out.print(ViewerProfileManager.getSpeechMikeList(speechMikeDefaults, "speechmike.cfg"));
    return;
  }
  String dir = IMEnv.getEnv("USERS_DATA") + "/" + imSession.regID + "/";
  DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
  Document doc = builder.newDocument();
  Element root = doc.createElement("config");
  doc.appendChild(root);
  ViewerProfileManager vpm = new ViewerProfileManager(imSession.regID);
  if (vpm.profileExists)
    vpm.createXML(doc, root);
  ViewerProfileManager.createElementFromConfigFile(doc, root, dir + "viewer.rec", "settings", true, null, true);
  ViewerProfileManager.createElementsFromXMLFile(doc, builder, root, dir + "viewer.xml", "viewer");
  Element speechMike = doc.createElement("SpeechMike");
  root.appendChild(speechMike);
  ViewerProfileManager.addSpeechMikeList(speechMikeDefaults, "speechmike.cfg", doc, speechMike);
  TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
%>
