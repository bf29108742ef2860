/*
 * Builds worklist queries over study tables and serves three request-level features: previous/next
 * study navigation from an incremental sort context, a paged JSON view of a user list, and a
 * prefetch feed that writes per-study header blocks to the session output. The prefetch path
 * starts at doPrefetch, which collects studies from explicit request parameters, forwarded lists
 * and the user's own prefetch list. It passes each result through pushResult and pushStudy into
 * sendPrefetchingStudy. One HashSet of already-sent study UIDs is shared by every step of a
 * request, so order decides which studies fit under the per-session limits. The synchronized
 * factory methods all lock on the class, so only one of them builds a WorklistResult at a time.
 */
package mellevex.jsputil;

import mellevex.actions.ActionCache;
import mellevex.actions.CacheItem;
import mellevex.actions.DcForward;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.QueryPart;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class WorklistToolbox
{
  /**
   * Request parameter holding the serialized incremental context; ISPREV set to "true" selects the
   * previous neighbour, any other value the next one.
   */
  public static final String PREVNEXTCONTEXT = "PrevNextContext";
  public static final String ISPREV = "isPrev";

  /**
   * Request parameter names for explicitly requested studies in the full prefetch phase; each
   * holds one or more values separated by ";".
   */
  private static final String ADDSTUDYUIDS = "addStudyUIDs";
  private static final String ADDSTUDYPAIDS = "addStudyPIDs";
  private static final String ADDSTUDYACCNOS = "addStudyACCNOs";
  
  /**
   * Same parameters for the lite phase, read by pushRisList when lite is true.
   */
  private static final String ADDLITESTUDYUIDS = "addLiteStudyUIDs";
  private static final String ADDLITESTUDYPAIDS = "addLiteStudyPIDs";
  private static final String ADDLITESTUDYACCNOS = "addLiteStudyACCNOs";
  
  /**
   * Resolved once at class load from the CONF environment value; the two keys below select the
   * full and lite limits inside it.
   */
  private static final String PREFETCH_CFG = IMEnvBase.getEnv("CONF") + "/prefetch.cfg";
  private static final String PREF_COMP_LIMIT = "completeLimit";
  private static final String PREF_BLUE_LIMIT = "blueLineLimit";
  
  public static String getQVStudy(IMSession context, QueryPart ql) throws SQLException {
    return getPrevNextStudy(context, "cQV", ql);  
  }
  
  /**
   * An explicit value under key in the request wins; navigation from the prev/next context is used
   * only when that value is null or empty, and a null navigation result leaves the original value
   * in place.
   */
  public static String getPrevNextStudy(IMSession context, String key, QueryPart ql) throws SQLException {
    String studyUID = context.imRequest.getVal(key);
    if (studyUID==null || studyUID.length()==0) {
      String prevNextUID = getPrevNextStudy(context, ql);
      if (prevNextUID!=null) studyUID = prevNextUID;
    }
    return studyUID;
  }  
  
  /**
   * Multi-value form of the method above: the navigated UID is wrapped in a one-element array only
   * when the request carries no values for key.
   */
  public static String[] getPrevNextStudies(IMSession context, String key, QueryPart ql) throws SQLException {
    String[] studyUIDs = context.imRequest.getVals(key);
    if (studyUIDs==null || studyUIDs.length==0) {
      String prevNextUID = getPrevNextStudy(context, ql);
      if (prevNextUID!=null) studyUIDs = new String[] {prevNextUID};
    }
    return studyUIDs;
  }
  
  /**
   * Returns null when no PrevNextContext parameter is present, so callers can fall back to other
   * sources.
   */
  public static String getPrevNextStudy(IMSession context, QueryPart ql) throws SQLException {
    String prevnext = context.request.getParameter(PREVNEXTCONTEXT);
    if (prevnext!=null && prevnext.length()>0) {
      if ("true".equals(context.request.getParameter(ISPREV))) return getPrevStudy(prevnext, ql);
      else return getNextStudy(prevnext, ql);
    }
    else return null;
  }
  
  /**
   * Rebuilds the same worklist setup as the "/cases/index.jsp" page, with changed-first ordering
   * switched off. The neighbours are then found from the sorting values stored in the context
   * string. The returned array holds the previous UID at index 0 and the next one at index 1, as
   * getPrevStudy and getNextStudy read it.
   */
  public static String[] getPrevNextStudy(String context, QueryPart ql) throws SQLException {
    IMSession imSession = IMSession.getSession();
    DBLDSWrapperSqlResult.IncrementalContext incont = new DBLDSWrapperSqlResult.IncrementalContext(context);
    WorklistTableParams wtp = new WorklistTableParams(imSession, imSession.regID, imSession.hasRight("A"), false);
    wtp.setDefaultChangedFirst("false");
    wtp.setDefaults("/cases/index.jsp", imSession);
    WorklistProperties wpl = new WorklistProperties();
    IMBaseFieldManager cfm = DBLayoutFactory.getDefaultFieldManager(imSession, "pacsStudy");
    TableDescriptor s_td = new TableDescriptor("/cases/index.jsp", true, true, true, true);
    s_td.setTableParams(wtp);
    s_td.setTableProperties(wpl);
    s_td.setFieldManager(cfm);
    WorklistResult r = new WorklistResult(imSession, s_td, false, true);
    return r.getNeighbourRowsByValues(incont.getSortingValues(), ql);
  }
  
  /**
   * Runs the full neighbour query and keeps only the first element.
   */
  public static String getPrevStudy(String context, QueryPart ql) throws SQLException {
    return getPrevNextStudy(context, ql)[0];
  }
  
  public static String getNextStudy(String context, QueryPart ql) throws SQLException {
    return getPrevNextStudy(context, ql)[1];
  }
  
  
  /**
   * A list whose file exists is read directly. "default" is built from the request's list settings
   * after dropping cList. Any other missing list returns a JSON object with a single "error"
   * property. The result holds "list", "fields" (UI names for the list's extra fields), "data"
   * rows and "isComplete", plus "incrementalContext" when more rows follow.
   */
  public static String getListJSON(IMSession sess, String list, String key, String context, int pageSize)
  {
    String regID = sess.regID;
    ListDescriptor listDesc = new ListDescriptor(0, regID, list);
    WorklistResult wr = null;
    if (new File(listDesc.getFileName()).exists())
      wr = getListContent(sess, regID, list, false, false);
    else
      if (!"default".equals(list)) {
        Properties ps = new Properties();
        ps.setProperty("error", "The referred list (" + regID + "/" + list + ") does not exist.");
        return JSHelper.toJSON(ps);
        
      } else {
        // Removing cList before processing makes the list descriptor fall back to the request's
        // own filter settings rather than a named list.
        sess.imRequest.delProperty("cList");
        sess.imRequest.getListDescriptor().process(0, regID, sess.imRequest);
        sess.imRequest.expandList();
        WorklistTableParams wtp = new WorklistTableParams(sess, regID, sess.hasRight("A"), false);
        wtp.setDefaults("/cases/index.jsp", sess);
        WorklistProperties wpl = new WorklistProperties();
        IMBaseFieldManager cfm = DBLayoutFactory.getDefaultFieldManager(sess, "pacsStudy");
        TableDescriptor s_td = new TableDescriptor("/cases/index.jsp", true, true, true, true);
        s_td.setTableParams(wtp);
        s_td.setTablePackage("mellevex.imtables");
        s_td.setTableProperties(wpl);
        s_td.setFieldManager(cfm);
        s_td.setSortDepth(3);
        wr = new WorklistResult(sess, s_td, false, true);
      }
    
    TableParams tp = wr.getDescriptor().getTableParams();
    tp.setIncremental(context);
    tp.setPageDirectly(1);
    tp.setPageSize(pageSize + 1); // we need one more to determine whether a continuation exists
    
    if (key!=null && !key.equals("")) {
      // escape the search text for use inside the SQL string literals
      String k = key.replace("\\", "\\\\").replace("'", "''");
      wr.addToWhereClause(new QueryPart(" AND (PNAME like '%" + k + "%' OR " +
                                           "PID like '%" + k + "'  OR " +
                                           "ACCNO like '%" + k + "')"));
    }
    // Fixed columns always returned; the list's own cFields are appended after them, so a field
    // named in both appears twice in the required-field array.
    String[] hdf = new String[]{"SYUI", "PANM", "DATE", "MODY", "DSCR", "BDYP", "STAT", "SSUI"};
    List cFields = GenericUserList.getPropertyList(0, regID, list, "cFields");
    List fields = new ArrayList();
    for (int i=0; i<hdf.length; i++) fields.add(hdf[i]);
    Iterator it = cFields.iterator();
    while (it.hasNext()) fields.add((String)it.next());
    wr.setRequiredFields((String[])fields.toArray(new String[fields.size()]));
    
    Properties texts = new Properties();
    Map result = new HashMap();
    result.put("list", regID + "/" + list);
    // Only the list-specific cFields get UI names here; the fixed columns are expected to be known
    // to the client.
    Properties fields2uiNames = new Properties();
    result.put("fields", fields2uiNames);
    it = cFields.iterator();
    while (it.hasNext()) {
      String fieldname = ((String)it.next()).trim();
      fields2uiNames.setProperty(fieldname, IMBaseFieldManager.staticGetUiName(fieldname));
    }
    
    List rowObjectArray = new Vector();
    result.put("data", rowObjectArray);
    Properties rowObject;

    int i=0;
    // Reads at most pageSize rows even though pageSize + 1 were requested; the spare row is only
    // probed below.
    while (i<pageSize && wr.next()) {
      i++;
      rowObject = new Properties();
      rowObjectArray.add(rowObject);
      Iterator it2 = fields.iterator();
      while (it2.hasNext()) {
        String fieldname = ((String)it2.next()).trim();
        String text = wr.getValue(fieldname);
        if (text==null) text = "";
        String text2;
        if (fieldname.equals("PANM")) text2 = IMTypePN.displayListText(wr.getValue("PANM"));
        else if (fieldname.equals("DATE")) {
          text2 = text;
          // Positions are taken as-is: text "ABCDEFGH" becomes "EF/GH/CD", and a 15-character
          // value such as "ABCDEFGH.IJKLMN" also gets "  IJ:KL" appended.
          if (text!=null && text.length()>=8) 
          {
            text2 = text.substring(4, 6) + "/" + text.substring(6, 8) + "/" + text.substring(2, 4);
            if (text.length()>=15) text2 += "  " + text.substring(9, 11) + ":" + text.substring(11, 13);
          }
        }
        else text2 = IMBaseFieldManager.DEFAULTFIELDMANAGER.displayText(text, fieldname, wr, texts);
        // Backslash is doubled first so the escapes added for double and single quotes are not
        // themselves doubled.
        rowObject.setProperty(fieldname, text2.replace("\\","\\\\").replace("\"","\\\"").replace("'","\\'"));
      }
    }
    // The context is taken before the extra next() below, so it points just past the last row
    // actually returned.
    String inc = i<pageSize ? null : wr.getIncrementalContext().toString();
    // Example with pageSize 20 and exactly 20 matching rows: i reaches 20, the probe for a 21st
    // row fails, complete is true and no incrementalContext is added.
    boolean complete = i<pageSize || !wr.next();
    wr.close();
    result.put("isComplete", new Boolean(complete));
    if (!complete) result.put("incrementalContext", inc);
    return JSHelper.toJSON(result);
  }
  
  
  
  
  
  // == PREFETCHING SUPPORT ==
  
  
  private static void pushRisList(IMSession sess, Set<String> sent, String regID, Syslog prefLog, boolean lite) 
    throws IOException, IMException, SQLException
    {
      // Explicit UIDs go in one SYUI filter; accession numbers are filtered together with patient
      // IDs, since an accession number is only paired with its own patient ID.
      WorklistResult ipr;
      String uids = sess.request.getParameter(lite? ADDLITESTUDYUIDS: ADDSTUDYUIDS);
      if (uids!=null && uids.length()>0) {
        Properties ps = new Properties();
        ps.setProperty("SYUI", uids);
        ipr = getWrForFilters(sess, ps);
        pushResult(sess, ipr, sent, regID, prefLog, lite);
      }
      String accns = sess.request.getParameter(lite? ADDLITESTUDYACCNOS: ADDSTUDYACCNOS);
      if (accns!=null && accns.length()>0) {
        String paids = sess.request.getParameter(lite? ADDLITESTUDYPAIDS: ADDSTUDYPAIDS);
        // With no patient IDs, or a single one, all accession numbers go into one query.
        if (paids==null || paids.indexOf(';')==-1) {
          Properties ps = new Properties();
          if (paids!=null && paids.length()>0) ps.setProperty("PAID", paids);
          ps.setProperty("ACCN", accns);
          ipr = getWrForFilters(sess, ps);
          pushResult(sess, ipr, sent, regID, prefLog, lite);
        }
        else {
          // Splits the accession list into runs sharing a patient ID. For example, accessions
          // "a;b;c" with IDs "p1;p1;p2" give one query for p1 with "a;b" and one for p2 with "c".
          // Accessions beyond the end of the ID list stay with the current ID.
          String[] accnValues = accns.split(";");
          String[] paidValues = paids.split(";");
          String paid = paidValues[0];
          StringBuilder accn = new StringBuilder();
          for (int i=0; i<accnValues.length; i++) {
            // At i = 0 paid equals paidValues[0], so the first run is never flushed empty and
            // accn.substring(1) always has a leading ";" to drop.
            if (i<paidValues.length && !paid.equals(paidValues[i])) {
              Properties ps = new Properties();
              ps.setProperty("PAID", paid);
              ps.setProperty("ACCN", accn.substring(1));
              ipr = getWrForFilters(sess, ps);
              pushResult(sess, ipr, sent, regID, prefLog, lite);
              paid = paidValues[i];
              accn = new StringBuilder();
            }
            accn.append(";" + accnValues[i]);
          }
          Properties ps = new Properties();
          ps.setProperty("PAID", paid);
          ps.setProperty("ACCN", accn.substring(1));
          ipr = getWrForFilters(sess, ps);
          pushResult(sess, ipr, sent, regID, prefLog, lite);
        }
      }
    }
    
  // This method is thread-safe
  public static synchronized WorklistResult getWrForFilters(IMSession sess, Properties filters)
  {
    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    // Uses the "@system" identity and ignores the global restriction, so the filters alone decide
    // which studies match.
    WorklistTableParams wtp = new WorklistTableParams("@system");
    wtp.setFiltersDirectly(filters);
    td.setTableParams(wtp);
    WorklistResult ipr = new WorklistResult(sess, td, true, true);
    ipr.ignoreGlobalRestriction();
    return ipr;
  }
  
  public static void doPrefetch(IMSession sess) throws IOException, IMException, SQLException 
  {
    // Nothing at all is written, not even the header block, during the configured off-hours.
    if (!prefetchEnabled()) return;
    
    String regID = sess.regID;
    
    String servletPath = sess.request.getRequestURI();
    String contextPath = servletPath.substring(0, servletPath.indexOf("index.jsp"));
    
    // The flag directory must exist before sendPrefetchingStudy creates flag files in it, because
    // File.createNewFile throws IOException when the parent directory is missing.
    String flagDir = IMEnvBase.getEnv("TMP") + "/prefflag";
    File flagDirF = new File(flagDir);
    if (!flagDirF.exists()) flagDirF.mkdir();
    Syslog prefLog = new Syslog("cases_index", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
    // The header lines end with a blank line; every study block written by sendPrefetchingStudy
    // follows the same "# Name: value" format.
    if (LocalIp.isLocal(sess.regIP)) sess.out.println("# Local: true");
    sess.out.println("# Compression: cw1");
    sess.out.println("# Host: " + sess.httpx_host);
    sess.out.println("# FrameRequest: /cases/frame.jsp?f=");
    sess.out.println("# SessionID: " + sess._sid);
    if (regID!=null) sess.out.println("# UserName: " + regID);
    sess.out.println("# MultiPart: Yes");
    sess.out.println();
    
    // Shared by every push below, so a study already sent in the full phase is skipped in the lite
    // phase, and the lite limit is compared against the combined count.
    Set<String> sent = new HashSet<String>();
    
    // studies requested explicitly in the request
    pushRisList(sess, sent, regID, prefLog, false);
    
    if (sess.isRegisteredViewer()) {
      String viewerId = "";
      if (sess.isRegisteredViewer()) viewerId = sess.getViewerID().toUpperCase();
      
      if (regID!=null) {
        // first forwards that go to me 
        List fwprefs = getFwdPrefetchLists(regID, viewerId, false);
        // The list holds flat user/list pairs, hence the index pairs 2*i and 2*i + 1.
        for (int i=0; i<(fwprefs.size()/2); i++) {
          pushList(sess, (String)fwprefs.get(2*i), (String)fwprefs.get(2*i + 1), sent, prefLog, false);
        }
        // An online user gets their own prefetch list ahead of lists forwarded to this viewer; an
        // offline user gets the forwarded lists first. With a shared limit this order decides
        // which studies are sent.
        boolean isUserOnline = isUserOnline(regID, sess.regIP);
        if (!isUserOnline) pushFwdPrefLists(sess, sent, prefLog, viewerId, false);
        // push regular user list
        pushUser(sess, sent, prefLog, regID, false);
        if (isUserOnline) pushFwdPrefLists(sess, sent, prefLog, viewerId, false);

        // Marks the switch to the lite phase in the output; everything after it repeats the
        // full-phase order with the lite lists and limits.
        sess.out.println("# PREFETCHLITE: Yes");

        // studies requested explicitly in the request
        pushRisList(sess, sent, regID, prefLog, true);

        List fwpprefsLite = getFwdPrefetchLists(regID, viewerId, true);
        for (int i=0; i<(fwpprefsLite.size()/2); i++) {
          pushList(sess, (String)fwpprefsLite.get(2*i), (String)fwpprefsLite.get(2*i + 1), sent, prefLog, true);
        }
        if (!isUserOnline) pushFwdPrefLists(sess, sent, prefLog, viewerId, true);
        pushUser(sess, sent, prefLog, regID, true);
        if (isUserOnline) pushFwdPrefLists(sess, sent, prefLog, viewerId, true);
      }
      else {
        // no regID: forwarded lists only
        pushFwdPrefLists(sess, sent, prefLog, viewerId, false);
        sess.out.println("# PREFETCHLITE: Yes");
        // studies requested explicitly in the request
        pushRisList(sess, sent, regID, prefLog, true);
        pushFwdPrefLists(sess, sent, prefLog, viewerId, true);
      }
    }
    else {
      // Without a registered viewer, only the user's own prefetch lists and the explicit lite
      // studies are sent.
      pushUser(sess, sent, prefLog, regID, false);
      sess.out.println("# PREFETCHLITE: Yes");
      pushRisList(sess, sent, regID, prefLog, true);
      pushUser(sess, sent, prefLog, regID, true);
    }
  }
  
  public static boolean isUserOnline(String regID, String clientIP) throws SQLException {
    // The user counts as online when a row for this user and IP has a SIGNSTAT value starting with
    // "Y" in any case; no row means offline.
    String signedIn = "select SIGNSTAT from " + IMEnvBase.getEnv("SESSIONTBL") + " where USERID=? and IPADDR=?";
    try (PreparedStatement signedInStmt = IMEnv.getDB().prepareStatement(signedIn)) {
      signedInStmt.setString(1, regID);
      signedInStmt.setString(2, clientIP);
      ResultSet loggedRes = signedInStmt.executeQuery();
      return (loggedRes.first() && loggedRes.getString("SIGNSTAT").toUpperCase().startsWith("Y"));
    }
  }
  
  public static boolean prefetchEnabled() {
    boolean retVal = true;
    // Without preftime.txt prefetching is always enabled.
    String preftimeFile = IMEnvBase.getEnv("CONF") + "/preftime.txt";
    if (new java.io.File(preftimeFile).exists()) {
      int[] starts = new int[7];
      int[] ends = new int[7];
      String time = Helper.readTextFile(preftimeFile);
      // Expects seven groups, one per day, each of a label token (skipped), a start hour and an
      // end hour.
      StringTokenizer toke = new StringTokenizer(time, " \t\n");
      int i=0;
      try { //just for the case of an incomplete or malformed file
        for (; i<7; i++) {
          toke.nextToken();
          starts[i] = Integer.parseInt(toke.nextToken());
          ends[i] = Integer.parseInt(toke.nextToken());
        }
      }
      catch (Throwable thr) {
        //just respect the already found values
        for (; i<7; i++) {
          // Days not fully read fall back to 0/0, which makes the check below true at every hour
          // of those days.
          starts[i] = 0;
          ends[i] = 0;
        }
      }
      GregorianCalendar gc = new GregorianCalendar();
      i = gc.get(Calendar.HOUR_OF_DAY);
      int day = gc.get(Calendar.DAY_OF_WEEK);
      // Maps Calendar's Sunday = 1 to index 6 and Monday = 2 to index 0, so the file's first group
      // is Monday.
      day = day==1? 6: day-2;
      // The start/end hours describe a blocked window: with 8 and 18, hours 8 to 17 return false,
      // while 7 and 18 return true.
      retVal = i<starts[day] || ends[day]<=i;
    }
    return retVal;
  }
  
  /**
   * Any failure while checking for an archive, including errors, is reported as no archive.
   */
  public static boolean hasArchive() {
    try { return RelevantResult.hasArchive(); }
    catch (Throwable t) { return false; }
  }
  
  public static boolean hasParent() throws SQLException {
    // True when at least one target row has TYPE 'P'.
    String selectStr = "select AE from " + IMEnvBase.getEnv("TARGETTBL") + " where TYPE='P'";
    try (Statement st = IMEnv.getDB().createStatement()) {
      return st.executeQuery(selectStr).first();
    }
  }
  
  /**
   * Read once per session and cached in sessionStuff, so later edits of prefetch.cfg only affect
   * new sessions. Defaults are 40 full studies and 500 lite studies, and a malformed value is
   * logged and the default kept.
   */
  static int getPrefetchLimit(IMSession sess, boolean lite) {
    String prefKey = lite? PREF_BLUE_LIMIT: PREF_COMP_LIMIT;
    if (!sess.sessionStuff.containsKey(prefKey)) {
      int limit = lite? 500: 40;
      String cfgVal = IMEnv.getConfigProperty(PREFETCH_CFG, prefKey);
      if (cfgVal!=null) {
        try {
          limit = Integer.parseInt(cfgVal);
        }
        catch (NumberFormatException nfe) {
          Helper.ERRORLOG("The setting " + prefKey + " in " + PREFETCH_CFG + " is malformed: " + Helper.toString(nfe));
        }
      }
      sess.sessionStuff.put(prefKey, limit);
    }
    return ((Integer)sess.sessionStuff.get(prefKey)).intValue();
  }
  
  // sends results and increases sent
  private static void pushResult(IMSession sess, WorklistResult wr, Set<String> sent, String regID, Syslog prefLog, boolean lite) 
    throws IOException, IMException, SQLException
    {
      try {
        while (wr.next()) {
          // Checked before each row so the loop stops at the limit; the finally block still closes
          // the result on this early return.
          if (sent.size()>=getPrefetchLimit(sess, lite)) return;
          String uid = wr.getPrefetchFieldValue("STYIUID");
          pushStudy(sess, regID, uid, wr, sent, prefLog, lite);
          // Each sub-row of an expanded row is sent as a study of its own, identified by its SYUI
          // value.
          if (wr.isExpanded()) {
            SingleRowResult[] expandedRows = wr.expandRow(sess, true);
            for (int i=0; i<expandedRows.length; i++) {
              uid = expandedRows[i].getValue("SYUI");
              pushStudy(sess, regID, uid, expandedRows[i], sent, prefLog, lite);
            }
          }
        }
      } finally {
        wr.close();
      }
    }
    
  public static void pushFwdPrefLists(IMSession sess, Set<String> sent, Syslog prefLog, String viewerId, boolean lite)
    throws IOException, IMException, SQLException
    {
      // A null user selects the action-cache search, which covers forwards from all users to this
      // viewer.
      List fwprefs = getFwdPrefetchLists(null, viewerId, lite);
      for (int i=0; i<(fwprefs.size()/2); i++) {
        String fwUser = (String)fwprefs.get(2*i);
        String fwList = (String)fwprefs.get(2*i + 1);
        // The session returned by IMSession.getSession() takes the forwarding user's ID before the
        // list is loaded and keeps it afterwards; pushUser sets it again for the user's own list.
        IMSession.getSession().setRegID(fwUser);
        pushList(sess, fwUser, fwList, sent, prefLog, lite);
      }
    }
    
  public static void pushUser(IMSession sess, Set<String> sent, Syslog prefLog, String regID, boolean lite)
    throws IOException, IMException
    {
      if (regID!=null) {
        try {
          // An SQL failure while looking up the list only skips the user's list and is logged at
          // debug level; it is not passed on.
          String[] userListName = getPrefetchListFor(regID, lite);
          if (userListName!=null) {
            IMSession.getSession().setRegID(regID);
            pushList(sess, userListName[0], userListName[1], sent, prefLog, lite);
          }
        } catch (SQLException se) {
          Helper.DEBUG("WorklistToolbox.pushUser", Helper.throwable2String(se));
        }
      }
    }
    
    
  // -- UTILS --
  
  public static WorklistResult getListContent(IMSession sess, String regID, String list, boolean cover) 
  {
    return getListContent(sess, regID, list, sess.getClientID(), cover);
  }
  
  public static WorklistResult getListContent(IMSession sess, String regID, String list, boolean cover, boolean ignoreHardCodedFilters) 
  {
    return getListContent(sess, regID, list, sess.getClientID(), cover, ignoreHardCodedFilters);
  }
  
  public static WorklistResult getListContent(IMSession sess, String regID, String list, String clientID, boolean cover) 
  {
    return getListContent(sess, regID, list, clientID, cover, true);
  }
  
  // This method is thread-safe
  public static synchronized WorklistResult getListContent(IMSession sess, String regID, String list, String clientID, boolean cover, boolean ignoreHardCodedFilters) 
  {
    // The list's saved settings come from regID and list; clientID sets the workstation ID on the
    // table parameters.
    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    WorklistTableParams wtp = new WorklistTableParams(regID, list, cover);
    wtp.setWorkstationID(clientID);
    td.setTableParams(wtp);
    return new WorklistResult(sess, td, ignoreHardCodedFilters, true);
  }
  
  public static synchronized WorklistResult getListContentForAction(IMSession sess, String regID, String list) 
  {
    // Fetches only SYUI, sorted by the "a_SYUI" sort key, with priority-first and changed-first
    // ordering off.
    TableDescriptor td = new TableDescriptor();
    td.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);
    WorklistTableParams wtp = new WorklistTableParams(regID, list, false);
    wtp.setFieldsDirectly(new String[] {"SYUI"});
    wtp.setSortsDirectly(new String[] {"a_SYUI"});
    wtp.setDefaultPriorityFirst("false");
    wtp.setDefaultChangedFirst("false");
    td.setTableParams(wtp);
    WorklistResult wr = new WorklistResult(sess, td, true, true);
    wr.ignoreRequiredFields();
    return wr;
  }
  
  
  public static void pushStudy(IMSession session, String regID, String uid, Result wr, Set<String> sent, Syslog prefLog, boolean lite) 
    throws IOException, IMException, SQLException
    {
      // Rechecks the limit here as well, because expanded rows in pushResult can add several
      // studies per outer row.
      if (sent.size()>=getPrefetchLimit(session, lite)) return;
      
      if (sent.contains(uid)) return;
      // The UID counts as sent only when a block was actually written; studies with zero images
      // are not recorded and may be tried again.
      if (sendPrefetchingStudy(session, wr, regID, prefLog)) sent.add(uid);
    }
    
  public static void pushList(IMSession sess, String regID, String list, Set<String> sent, Syslog prefLog, boolean lite) 
    throws IOException, IMException, SQLException
    {
      // Loads the list with cover set to true and the hard-coded filters ignored, using the
      // session's client ID.
      pushResult(sess, getListContent(sess, regID, list, true), sent, regID, prefLog, lite);
    }
    
  public static List<String> getFwdPrefetchLists(String checkUser, String viewerId, boolean lite) {
    try {
      List<String>retVal = new ArrayList<String>();
      // Returns a flat list of user/list pairs. TARGET is matched as a whole space-separated word,
      // case-insensitive: TARGET "ws1 ws2" with viewer "WS2" gives " ws1 ws2 ", which contains "
      // ws2 ". A forward is included only when its PREFETCHLITE = "yes" matches the lite flag.
      if (checkUser==null) {
        List<CacheItem> facs = ActionCache.getActions();
        for (CacheItem fac: facs) {
          if (fac.actionClass==DcForward.class && fac.attributes!=null) {
            String fn = GenericUserList.getListFileName(0, fac.user, fac.list);
            if (new File(fn).exists()
                && (" " + fac.attributes.getProperty("TARGET").toLowerCase() + " ").indexOf(" " + viewerId.toLowerCase() + " ")>-1
                && lite == "yes".equals(fac.attributes.getProperty("PREFETCHLITE"))) {
              retVal.add(fac.user);
              retVal.add(fac.list);
            }
          }
        }
      }
      else {
        String filterDir = IMType.getFilterDirectoryName(0, checkUser);
        if (new File(filterDir).exists()) {
          // Only forward files for this server's SERVERIP are read; each one's settings come from
          // the matching ".cfg" file next to it.
          String[] fwds = new File(filterDir).list(new FilenameFilter() {
            public boolean accept(File file, String name) {
              return name.endsWith("." + IMEnvBase.getEnv("SERVERIP") + ".fwd");
            }
          });
          for (int i=0; i<fwds.length; i++) {
            IMProperties props = new IMProperties();
            props.recRead(filterDir + "/" + fwds[i] + ".cfg");
            if ((" " + props.getProperty("TARGET").toLowerCase() + " ").indexOf(" " + viewerId.toLowerCase() + " ")>-1
                && lite == "yes".equals(props.getProperty("PREFETCHLITE"))) {
              String list = fwds[i];
              // The list name is the file name with the ".<SERVERIP>.fwd" suffix removed.
              int a = list.lastIndexOf("." + IMEnvBase.getEnv("SERVERIP") + ".fwd");
              retVal.add(checkUser);
              retVal.add(list.substring(0, a));
            }
          }
        }
      }
      
      return retVal;
    }
    catch (Throwable thro) {
      // could be the filterdirectoryname related exception
      throw new RuntimeException(Helper.throwable2String(thro));
    }
  }
  
  //data for user's prefetch list or null (if neither userid, nor its agroup has one)
  public static String[] getPrefetchListFor(String regID, boolean lite) throws SQLException {
    // The user's own list comes before the access group's list, and the group name is prefixed
    // with "#". When the user has no access row, agroup stays null and it is passed as such to the
    // group lookup.
    String agroup = null;
    String agroupQ = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
    try (PreparedStatement agroupStmt = IMEnv.getDB().prepareStatement(agroupQ)) {
      agroupStmt.setString(1, regID);
      ResultSet userSet = agroupStmt.executeQuery();
      if (userSet.next()) agroup = "#" + userSet.getString("AGROUP");
    }
    String listName = lite? "prefetch-lite": "prefetch";
    if (new File(GenericUserList.getListFileName(0, regID, listName)).exists()) {
      return new String[] {regID, listName};
    }
    else {
      if (new File(GenericUserList.getListFileName(0, agroup, listName)).exists()) {
        return new String[] {agroup, listName};
      }
    }
    return null;
  }
  
  
  public static boolean sendPrefetchingStudy(IMSession sess, Result wr, String regID, Syslog prefLog) 
    throws IOException, IMException, SQLException
    { 
      // Each study block gives a packed URL on the current host and a study URL that may point to
      // the closest redirect host, then a blank line. A flag file per client IP and UID makes the
      // operations-log entry appear only once for that pair.
      String flagDir = IMEnvBase.getEnv("TMP") + "/prefflag";
      String flagPref = flagDir + "/" + sess.regIP + ".";
      
      String servletPath = sess.request.getRequestURI();
      String contextPath = servletPath.substring(0, servletPath.indexOf("index.jsp"));
      String aktHost = sess.httpx_host + contextPath;
      
      String uid = wr.getValue("SYUI");
      String pname = wr.getValue("PANM");
      String modality = wr.getValue("MODY");      
      String nimgs = wr.getValue("N___");
      // For worklist rows the prefetch field values replace the display values read above; other
      // results keep SYUI, PANM, MODY and N___.
      if (wr instanceof WorklistResult) {
        uid = ((WorklistResult)wr).getPrefetchFieldValue("STYIUID");
        pname = ((WorklistResult)wr).getPrefetchFieldValue("PNAME");
        modality = ((WorklistResult)wr).getPrefetchFieldValue("MODALITY");
        nimgs = ((WorklistResult)wr).getPrefetchFieldValue("N");
      }
      // A study reporting exactly "0" images is skipped and reported as not sent.
      if ("0".equals(nimgs)) return false;
      
      String key = "&cKey=" + Helper.URLEncode(IMKey.genStudyKey(uid, sess._sid));
      String t = GetpbsToolbox.getETag(uid);
      // ServerLocal is written only when both a closest redirect host and a closest redirect are
      // found.
      String closestRedirectHost = RedirectToolbox.getClosestRedirectHostForStudy(sess, uid);
      String closestRedirect = RedirectToolbox.getClosestRedirectForStudy(sess, uid);
      if (closestRedirectHost!=null) { 
        boolean isLocal = RedirectToolbox.isRedirectLocalByDefault(sess, closestRedirectHost);
        if (closestRedirect!=null) {
          if (isLocal) sess.out.println("# ServerLocal: true");
          else sess.out.println("# ServerLocal: false");
        }
      }

      // The study key combines the UID with the session ID and is URL-encoded before it is
      // appended.
      sess.out.println("# Packed: " + aktHost + "herpa.jsp?f=" + uid + "&nImgs=" + nimgs + "&t=" + t + key);
      sess.out.println("# StudyURL: " + ((closestRedirect==null)? aktHost: (closestRedirect + contextPath)) +
                       "herpa.jsp?f=" + uid + "&nImgs=" + nimgs + "&t=" + t + key +
                       ((closestRedirect==null)? "": ("&ParentSession=" + sess.regCookie)));
      
      sess.out.println("# PackedNo: " + nimgs);
      sess.out.println();
      
      // The flag name joins the client IP and the study UID, so another client or another study
      // gets its own log entry.
      File flagFile = new File(flagPref + uid);
      
      if (!flagFile.exists()) {
        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "prefetch");
        entry.setField(OperLogEntry.FIELD.USER, regID);
        entry.setField(OperLogEntry.FIELD.STUDY, uid);
        entry.setField(OperLogEntry.FIELD.PNAME, pname);
        entry.setField(OperLogEntry.FIELD.MODALITY, modality);
        entry.setField(OperLogEntry.FIELD.HOST, sess.regIP);
        entry.log(prefLog, 6);
        flagFile.createNewFile();
      }
      return true;
    }
    
}
