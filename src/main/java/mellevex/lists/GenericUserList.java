/*
 * Stores user-defined list settings as .rec property files under USERS_DATA/<user>/filters plus a
 * per-type subfolder, and maps list types to folders, log names, index pages and database tables
 * through parallel arrays and statically filled lookups. An instance holds a type, owner and list
 * name, set directly or parsed back from a file path, and uses them to save, rename or delete its
 * file. Compound lists name their members in cCompoundLists and each member names its compounds in
 * cContainerLists, so those operations rewrite both sides; save and delete return the touched file
 * names in the form proliferateFiles takes. A per-type counter is also kept in LISTSTBL.
 */
package mellevex.lists;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.IMAdminLogger;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.jsputil.WorklistToolbox;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Holds one list's type, owner and name; the file work is done by static helpers keyed by those
 * three values, and the instance methods forward their fields to them.
 */
public class GenericUserList  {
	
  // property keys linking simple and compound lists
  public static final String CONTAINERLISTS="cContainerLists";
  /**
   * Used by isCompound: a list whose file has a non-empty value under this key counts as compound.
   */
  public static final String COMPOUNDLISTS="cCompoundLists";
  /**
   * Indexed by list type: entry 0 is empty, so type 0 lists sit directly in filters, while type 1
   * maps to <user>/filters/userlists. setListFileName searches this array to recover the type from
   * a path, so entries must stay distinct.
   */
  public static final String[] LIST_SUBDIRS={"","/userlists","/schedpatients","/schedorders",
      "/schedfacilities", "/scheddevices", "/schedprocedures","/schedinsurers", 
      "/schedreferrers", "/schedlogs", "/schedICD9", "/tasks", "/subjobs", "/jobs",
      "/devicecat", "/pacslog", "/doctype", "/ldapConf"};
  
  /**
   * Parallel to LIST_SUBDIRS with 18 entries; the entry at m_type is the category passed to
   * IMAdminLogger.logFileAction by rename, delete, save and saveSimple.
   */
  public static final String[] LIST_TYPE_NAMES={
    "WORKLISTFILTER",
    "USERLISTFILTER",
    "SCHEDULERPATIENTSFILTER",
    "SCHEDULERORDERSFILTER",
    "SCHEDULERFACILITIESFILTER",
    "SCHEDULERDEVICESFILTER",
    "SCHEDULERPROCEDURESFILTER",
    "SCHEDULERINSURERSFILTER",
    "SCHEDULERREFERRERSFILTER",
    "LOGSFILTER",
    "SCHEDULERICD9FILTER",
    "TASKS",
    "SUBJOBS",
    "JOBS",
    "DEVICECATEGORIES",
    "PACS_LOG",
    "DOCTYPE",
    "LDAPCONFFILTER"
  };
  
  /**
   * One key per list type in the same index order as LIST_TYPE_NAMES; adding a type means adding
   * an entry at the same index in every parallel array.
   */
  public static final String[] LIST_TYPE_GUI_NAMES={
      "GENERIC_USER_LIST_WORK_LIST",
      "GENERIC_USER_LIST_USER_LIST",
      "GENERIC_USER_LIST_SCHEDULER_PATIENT_LIST",
      "GENERIC_USER_LIST_SCHEDULER_ORDER_LIST",
      "GENERIC_USER_LIST_SCHEDULER_FACILITY_LIST",
      "GENERIC_USER_LIST_SCHEDULER_DEVICE_LIST",
      "GENERIC_USER_LIST_SCHEDULER_PROCEDURE_LIST",
      "GENERIC_USER_LIST_SCHEDULER_INSURER_LIST",
      "GENERIC_USER_LIST_SCHEDULER_REFERRER_LIST",
      "GENERIC_USER_LIST_LOG_LIST",
      "GENERIC_USER_LIST_SCHEDULER_ICD9_LIST",
      "GENERIC_USER_LIST_TASK_LIST",
      "GENERIC_USER_LIST_SUB_JOB_LIST",
      "GENERIC_USER_LIST_JOB_LIST",
      "GENERIC_USER_LIST_DEVICE_CATEGORIES",
      "GENERIC_USER_LIST_OLD_PACS_LOG_LIST",
      "GENERIC_USER_LIST_DOCTYPE_LIST",
      "GENERIC_USER_LIST_LDAP_CONFIG_LIST"
  };
  /**
   * Plural counterparts, in the same index order as LIST_TYPE_GUI_NAMES.
   */
  public static final String[] LIST_TYPE_GUI_NAMES_PLURAL={
      "GENERIC_USER_LIST_WORK_LIST_PLURAL",
      "GENERIC_USER_LIST_USER_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_PATIENT_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_ORDER_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_FACILITY_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_DEVICE_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_PROCEDURE_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_INSURER_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_REFERRER_LIST_PLURAL",
      "GENERIC_USER_LIST_LOG_LIST_PLURAL",
      "GENERIC_USER_LIST_SCHEDULER_ICD9_LIST_PLURAL",
      "GENERIC_USER_LIST_TASK_LIST_PLURAL",
      "GENERIC_USER_LIST_SUB_JOB_LIST_PLURAL",
      "GENERIC_USER_LIST_JOB_LIST_PLURAL",
      "GENERIC_USER_LIST_DEVICE_CATEGORIES_PLURAL",
      "GENERIC_USER_LIST_OLD_PACS_LOG_LIST_PLURAL",
      "GENERIC_USER_LIST_DOCTYPE_LIST_PLURAL",
      "GENERIC_USER_LIST_LDAP_CONFIG_LIST_PLURAL"
  };
  
  /**
   * Same index order; types 1, 15, 16 and 17 carry "A", all others the empty string.
   */
  public static final String[] LIST_TYPE_RIGHTS={
    "",
    "A",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "A",
    "A",
    "A"
  };
  
  /**
   * Request parameter names copied into a list file by save and saveSimple, besides cCompoundLists
   * and any qf_ parameter. Being a HashSet, its iteration order varies, which does not matter
   * because each key is set on its own.
   */
  public static Set<String> USERLISTFIELDS=new HashSet<String>();
  static {
    USERLISTFIELDS.add("cPageSize");
    USERLISTFIELDS.add("cFields");
    USERLISTFIELDS.add("cSorts");
    USERLISTFIELDS.add("cStat");
    USERLISTFIELDS.add("cLoc");
    USERLISTFIELDS.add("cRefr");
    USERLISTFIELDS.add("cExpMode");
    USERLISTFIELDS.add("cOrderScheduleMode");
    USERLISTFIELDS.add("cSeeDeleted");
    USERLISTFIELDS.add("cSeeSummary");
    USERLISTFIELDS.add("cResultLimit");
  }
  
  /**
   * Index pages per list type: position n holds the pages for type n, the first of them being the
   * primary page.
   */
  private static final List<List<String>> INDEXPAGES=new ArrayList<List<String>>();
  /**
   * Pads with empty lists so the outer index always equals the list type; registering type 15
   * while the list holds 14 entries adds indexes 14 and 15, leaving 14 empty unless a page is
   * registered for it later.
   */
  private static void registerListedPage(int listtype, String pagename) {
    while (listtype>=INDEXPAGES.size()) INDEXPAGES.add(new ArrayList<String>());
    INDEXPAGES.get(listtype).add(pagename);
  }

  static { // must stay after the INDEXPAGES initializer, which has to run first
    registerListedPage(0,"/cases/index.jsp");
    registerListedPage(0,"/cases/merge.jsp");
    registerListedPage(0,"/cases/getpbs.jsp");
    registerListedPage(1,"/imadmin/users.jsp");
    registerListedPage(11,"/imadmin/tasksnew.jsp");
    registerListedPage(12,"/imadmin/subjobs.jsp");
    registerListedPage(13,"/imadmin/jobs.jsp");
    registerListedPage(15,"/imadmin/oldlogs.jsp");
    // Types known to LayoutDescriptor append their pages after the fixed ones, so for a type
    // registered both ways the fixed page stays primary.
    for (int listType : LayoutDescriptor.getKnownListTypes()) {
      List<String> lpages=LayoutDescriptor.getLD4ListType(listType).m_lpages;
      for (int i=0; i<lpages.size(); ++i)
        registerListedPage(listType, lpages.get(i));
    }
  }
  
  /**
   * Maps a database table name to the list type shown from it.
   */
  private static final Map<String, Integer> LISTTYPETABLEMAP=new HashMap<String, Integer>();
  private static void registerTable(String tableName, int listTypeID) {
    // A later registration of the same table name replaces the earlier type.
    LISTTYPETABLEMAP.put(tableName, listTypeID);
  }

  /**
   * Returns -1 for any table that was not registered.
   */
  public static int getListType4Table(String table) {
    if (LISTTYPETABLEMAP.containsKey(table)) return LISTTYPETABLEMAP.get(table);
    else return -1;
  }

  static { // must stay after the LISTTYPETABLEMAP initializer, which has to run first
    // Table names for types 0 and 1 come from the environment; the others are literals or
    // LayoutDescriptor's m_stable.
    registerTable(IMEnvBase.getEnv("STUDYTBL"),0);
    registerTable(IMEnvBase.getEnv("ACCESSTBL"),1);
    registerTable("Task",11);
    registerTable("Subjob",12);
    registerTable("Job",13);
    for (int listType : LayoutDescriptor.getKnownListTypes()) {
      registerTable(LayoutDescriptor.getLD4ListType(listType).m_stable,listType);
    }
  }
  
  /**
   * Resolves a page path by scanning types in ascending order, so a page registered under two
   * types resolves to the lower one; an unknown page gives -1.
   */
  public static int getListType(String indexpage) {
    // Any /GetPbs/... path ending in .pbs counts as type 0, so /GetPbs/a.pbs gives 0 without
    // scanning INDEXPAGES; null skips this test.
    if (indexpage!=null && indexpage.startsWith("/GetPbs/") && indexpage.endsWith(".pbs")) return 0;
    for (int i=0; i<INDEXPAGES.size(); ++i)
      if (INDEXPAGES.get(i).contains(indexpage)) return i;
    return -1;
  }
  
  /**
   * Precondition: listType lies within INDEXPAGES and has at least one page, otherwise get throws
   * IndexOutOfBoundsException.
   */
  public static String getPrimaryPage(int listType) {
    return INDEXPAGES.get(listType).get(0);
  }
  
  /**
   * Returns the stored list itself, so anything a caller adds to it changes later lookups through
   * getListType.
   */
  public static List<String> getPages(int listType) {
    return INDEXPAGES.get(listType);
  }

  
  /**
   * Only type 0 is served, by delegating to WorklistToolbox with the descriptor's owner and name;
   * every other type falls through to a RuntimeException.
   */
  public static Result getListContent(IMSession session, ListDescriptor ld) throws IMGeneralException {
    switch (ld.getListType()) {
    case 0: return WorklistToolbox.getListContent(session,ld.getListOwner(),ld.getListName(),false);
    }
    throw new RuntimeException("unhandled list type: "+ld.getListType());
  }
  
  /**
   * Counts through the full Result of getListContent, so it has the same type restriction.
   */
  public static int countListElements(IMSession session, ListDescriptor ld) throws IMGeneralException {
    return getListContent(session, ld).countAll();
  }
  
  /**
   * Reads the counter stored in LISTSTBL for ltype; with several matching rows the last one read
   * wins, and with none, or after an SQLException, the result stays -1.
   */
  public static int getNextCalcField(int ltype) {
    int nextfield=-1;
    try (Statement statement = IMEnv.getDB().createStatement()) {
      // Column and table names are resolved through IMBaseFieldManager and the environment; ltype
      // is an int and is inlined as a number.
      String query = "select " + IMBaseFieldManager.staticGetDbName("LICN") + " from "
          + IMEnvBase.getEnv("LISTSTBL") + " where " + IMBaseFieldManager.staticGetDbName("LITY")
          + "=" + ltype;
      Helper.DEBUG("query:" + query);
      ResultSet resultset = statement.executeQuery(query);
      while (resultset.next()) {
        nextfield = resultset.getInt(1);
      }
    } catch (SQLException sqlex) {
      Helper.defaultCatch(sqlex);
    }
    return nextfield;
    
  }
  /**
   * Writes the counter with a REPLACE statement, then hands the LISTSTBL row for ltype to
   * proliferateDatabaseRow; any exception from either step goes to Helper.defaultCatch and is not
   * rethrown.
   */
  public static void setNextCalcField(int ltype, int field) {
    try (Statement statement = IMEnv.getDB().createStatement()) {
      String query = "replace into " 
          + IMEnvBase.getEnv("LISTSTBL") + " ( "
          + IMBaseFieldManager.staticGetDbName("LITY") + " , "
          + IMBaseFieldManager.staticGetDbName("LICN") + " ) values( "
          + ltype +" , " 
          + field + " )" 
      ;
      Helper.DEBUG("update:" + query);
      statement.execute(query);
      IMAdminToolbox.proliferateDatabaseRow(IMEnvBase.getEnv("LISTSTBL"),
          IMBaseFieldManager.staticGetDbName("LITY"),""+ltype,false);
    } catch (Exception e) {
      Helper.defaultCatch(e);
    }

  }
  /**
   * List type, used as the index into the parallel arrays and INDEXPAGES; defaults to 0.
   */
  protected int m_type=0;
  
  /**
   * Owner name and list name without owner prefix; both stay null until set.
   */
  protected String user, list;
  
  public void setListType(int type) {
    m_type=type;
  }
  
  public int getListType() {
    return m_type;
  }
  
    public void setUser(String user) {
    this.user=user;
  }
  
  public String getUser() {
    return user;
  }
  
  /**
   * A qualified name such as "bob/foo" sets user "bob" and list "foo", while a bare "foo" changes
   * only the list and keeps the current user. Null is ignored. Only the first '/' splits, so
   * "a/b/c" gives list "b/c".
   */
  public void setList(String listname) {
    if (listname==null) return;
    int i=listname.indexOf('/');
    if (i>-1) {
      this.user=listname.substring(0, i);
      this.list=listname.substring(i+1);
    } else this.list=listname;    
  }
  
  public String getListName() {
    return list;
  }

  /**
   * A compound list's cCompoundLists names its member lists, and each member's cContainerLists
   * names the compound lists holding it. Renaming rewrites the back-references on the other side,
   * matching the old name bare or owner-qualified and always writing "user/newname". The new name
   * is checked before any file is touched, so an invalid or taken name changes nothing.
   */
  public void rename(String listname, IMSession s) throws IOException {
    // Nothing is renamed before a list name is set.
    if (this.list==null) return;
    // A name containing a slash or backslash, or equal to "." or "..", throws
    // IllegalArgumentException here, not IOException.
    checkPathComponent(listname);
    if (new File(getListFileName(m_type,user,listname)).exists()) throw new IOException("the list "+listname+" exists");
    if (isCompound(m_type, user, list)) { // update dependent simple lists
      String containerlists=getProperty(m_type,user,list,"cCompoundLists");
      StringTokenizer stk=new StringTokenizer(containerlists,"\n");
      while (stk.hasMoreTokens()) {
        String containerstr=stk.nextToken();
        String containerlist=containerstr;
        String containeruser=user;
        // Member names may be owner-qualified; a bare name is taken to belong to this list's
        // owner.
        int i=containerlist.indexOf('/');
        if (i>-1) {
          containeruser=containerlist.substring(0, i);
          containerlist=containerlist.substring(i+1);
        }
        containerstr=getProperty(m_type, containeruser, containerlist, "cContainerLists");
        StringTokenizer cstk=new StringTokenizer(containerstr,"\n");
        containerstr="";
        while (cstk.hasMoreTokens()) {
          String containedlist=cstk.nextToken();
          // Renaming bob's "old" to "new" turns either "old" or "bob/old" in the member's
          // back-references into "bob/new".
          if (containedlist.equals(list) || containedlist.equals(user+"/"+list))
            containerstr+="\n"+user+"/"+listname; // update containerlist name
          else containerstr+="\n"+containedlist;
        }
        // An empty result means the member had no back-references at all, and its file is then
        // left as it was.
        if (containerstr.length()>0) setProperty(m_type, containeruser, containerlist, "cContainerLists",containerstr.substring(1));
      }
    } else { // update compound lists
      String containerstr=getProperty(m_type,user,list,"cContainerLists");
      StringTokenizer stk=new StringTokenizer(containerstr,"\n");
      while (stk.hasMoreTokens()) {
        String cntrstr=stk.nextToken();
        String containeruser=user;
        int i=cntrstr.indexOf('/');
        if (i>-1) {
          containeruser=cntrstr.substring(0, i);
          cntrstr=cntrstr.substring(i+1);
        }
        // Rewrites this list's entry in the compound's cCompoundLists, matching and writing names
        // in the same way as the branch above.
        String compoundlists=getProperty(m_type,containeruser,cntrstr,"cCompoundLists");
        StringTokenizer cmplst=new StringTokenizer(compoundlists,"\n");
        containerstr="";
        while (cmplst.hasMoreTokens()) {
          String compoundlist=cmplst.nextToken();
          if (compoundlist.equals(list) || compoundlist.equals(user+"/"+list))
            containerstr+="\n"+user+"/"+listname; // update containerlist name
          else containerstr+="\n"+compoundlist;
        }
        if (containerstr.length()>0) setProperty(m_type, containeruser, cntrstr, "cCompoundLists",containerstr.substring(1));
      }
    }
    String fileName=getListFileName();
    File f=new File(fileName);
    // The old name is located as the file name, so a folder whose name contains the list name is left untouched.
    int i=fileName.lastIndexOf(list+".rec");
    // With listname "new", .../filters/userlists/old.rec becomes .../filters/userlists/new.rec.
    String newname=fileName.substring(0,i)+listname+".rec";
    // renameTo reports failure only by returning false, which is turned into an IOException here.
    if (!f.renameTo(new File(newname))) throw new IOException("cannot rename " + f);
    // Logged before setList, so list still holds the old name; the new name goes as the last
    // argument.
    IMAdminLogger.logFileAction(s, user, LIST_TYPE_NAMES[m_type], list+".rec", "RENAME", null, listname);
    setList(listname);
  }
  
  public List<String> delete(IMSession s) throws IMGeneralException {
    // With no owner or name there is nothing to delete, and an empty list is returned.
    if (this.list==null || this.user==null) return new ArrayList<String>();
    // A list that some compound names carries a non-empty cContainerLists and is refused here;
    // only lists held by no compound can be deleted.
    if (!isDeletable(m_type,user,list)) throw new IMGeneralException(
      "This list cannot be deleted, because it is referenced by at least one compound list!",
        "cases/lists.jsp", "Delete error", "/cases/lists.jsp");
    List<String> fnames=new ArrayList<String>();
    // For a compound list this yields its members, whose back-references to this list are dropped
    // before its file goes.
    String containerlists=getProperty(m_type,user,list,"cCompoundLists");
    if (containerlists.length()>0) {
      StringTokenizer stk=new StringTokenizer(containerlists,"\n");
      while (stk.hasMoreTokens()) {
        String containerstr=stk.nextToken();
        String containerlist=containerstr;
        String containeruser=user;
        int i=containerlist.indexOf('/');
        if (i>-1) {
          containeruser=containerlist.substring(0, i);
          containerlist=containerlist.substring(i+1);
        }
        containerstr=getProperty(m_type, containeruser, containerlist, "cContainerLists");
        StringTokenizer cstk=new StringTokenizer(containerstr,"\n");
        containerstr="";
        while (cstk.hasMoreTokens()) {
          String containedlist=cstk.nextToken();
          // Keeps every back-reference except this list, in its bare or owner-qualified form.
          if (!containedlist.equals(list) && !containedlist.equals(user+"/"+list)) containerstr+="\n"+containedlist;
        }
        if (containerstr.length()>0)
          setProperty(m_type, containeruser, containerlist, "cContainerLists",containerstr.substring(1));
        else removeProperty(m_type, containeruser, containerlist, "cContainerLists");
        // Each member file is reported as written, even when it did not exist and setProperty did
        // nothing.
        fnames.add(getListFileName(m_type,containeruser,containerlist));
      }
    }
    String fileName=getListFileName();
    File f=new File(fileName);
    f.delete();
    fnames.add(fileName);
    IMAdminLogger.logFileAction(s, user, LIST_TYPE_NAMES[m_type], list+".rec", "DELETE", null);
    // Returns the member files followed by this list's own file.
    return fnames;
  }
  
  /**
   * Copies a request value only when present, so a missing parameter leaves the property unset
   * rather than empty.
   */
  private static void passField(IMRequest r, String fieldname, IMProperties gp) {
    String value_String=r.getVal(fieldname);
    if (value_String != null) gp.setProperty(fieldname, value_String);
  }
  
  /**
   * Same as the three-argument form, without logging.
   */
  public static List<String> saveSimple(IMRequest r, String fileName) {
    return GenericUserList.saveSimple(r, fileName, null);
  }
  
  /**
   * Writes a list file at a caller-chosen path from the USERLISTFIELDS values and qf_ parameters,
   * without processing the list descriptor or touching compound back-references.
   */
  public static List<String> saveSimple(IMRequest r, String fileName, IMSession session) {
    List<String> written_filenames = new ArrayList<String>();
    IMProperties gp = new IMProperties();
    for (String fieldname : USERLISTFIELDS) {
      if ("cFields".equals(fieldname)) {
        String[] cFields=r.getVals("cFields");
        // cFields is stored only when its first value is non-empty; several values are joined with
        // newlines, so {"a","b"} becomes "a\nb".
        if ((cFields!=null) && (cFields.length>0) && (cFields[0].length()>0)) {
          String cFields_String = cFields[0];
          for (int i=1; i<cFields.length; ++i)
            cFields_String += "\n" + cFields[i];
          gp.setProperty("cFields", cFields_String); 
        }  
      } else
        passField(r, fieldname, gp);
    }
    // Every request parameter whose name starts with qf_ is copied under that same name.
    r.initParSeq();
    while (r.hasMoreParNames()) {
      String parName=r.nextParName();
      if (parName.startsWith("qf_"))
        gp.setProperty(parName,r.getVal(parName));
    }
    // A list saved without cStat gets "true".
    if (!gp.containsKey("cStat"))
      gp.setProperty("cStat","true");
    gp.recWrite(fileName);
    if (session!=null) {
      try {
        // A scratch instance recovers owner and type from the path so the log entry matches the
        // file; a path setListFileName rejects skips the log, though the file is already written.
        GenericUserList dummyList=new GenericUserList();
        dummyList.setListFileName(fileName);
        IMAdminLogger.logFileAction(session, dummyList.user, LIST_TYPE_NAMES[dummyList.m_type], 
            Helper.URLEncode(fileName.substring(fileName.lastIndexOf("/")+1)), "CREATE", null);
      } catch (IMException ime) {/* just don't log */ }
    }
    written_filenames.add(fileName);
    return written_filenames;
  }
    
  /**
   * Expects a list name without the user name prefix
   */
  public List<String> save(int listType, IMRequest r)  {
    return save(listType, r, null);
  }
  
  /**
   * Expects a list name without the user name prefix
   */
  public List<String> save(int listType, IMRequest r, IMSession session)  {
    // Returns null and writes nothing when no list name is set.
    if (list==null) return null;
    ListDescriptor ld = r.getListDescriptor();
    // The descriptor is processed for the session's regID when a session is given, otherwise for
    // this list's owner.
    ld.process(listType, session==null? user: session.regID, r);
    
    // expandList gets the primary page of m_type, whereas ld.process and the back-reference
    // updates below use the listType argument.
    r.expandList(INDEXPAGES.get(m_type).get(0));
    List<String> writtenFileNames=new ArrayList<String>();
    IMProperties gp=new IMProperties();
    for (String fieldname : USERLISTFIELDS) {
      if ("cFields".equals(fieldname)) {
        String[] cFields=r.getVals("cFields");
        if ((cFields!=null) && (cFields.length>0) && (cFields[0].length()>0)) {
          String cFields_String = cFields[0];
          for (int i=1; i<cFields.length; ++i)
            cFields_String += "\n" + cFields[i];
          gp.setProperty("cFields", cFields_String); 
        }  
      } else if ("cSorts".equals(fieldname)) {
        // Unlike cFields, cSorts is stored whenever at least one value arrives, even if the first
        // one is empty.
        String[] cSorts=r.getVals("cSorts");
        if ((cSorts!=null) && (cSorts.length>0)) {
          String cSorts_String = cSorts[0];
          for (int i=1; i<cSorts.length; ++i)
            cSorts_String += "\n" + cSorts[i];
          gp.setProperty("cSorts", cSorts_String); 
        }        
      } else
        passField(r, fieldname, gp);
    }
    if (!gp.containsKey("cStat"))
      gp.setProperty("cStat","true");
    // the members of the saved list lose their back-reference; the current ones get it again below, once
    StringTokenizer otk=new StringTokenizer(getProperty(listType,user,list,"cCompoundLists"),"\n");
    while (otk.hasMoreTokens()) {
      String ln=otk.nextToken(), usr=user, refs="";
      int i=ln.indexOf('/');
      if (i>-1) {
        usr=ln.substring(0, i);
        ln=ln.substring(i+1);
      }
      for (String ref : getProperty(listType,usr,ln,"cContainerLists").split("\n"))
        if (ref.length()>0 && !ref.equals(user+"/"+list)) refs+="\n"+ref;
      if (refs.length()>0) setProperty(listType,usr,ln,"cContainerLists",refs.substring(1));
      else removeProperty(listType,usr,ln,"cContainerLists");
      writtenFileNames.add(getListFileName(listType,usr,ln));
    }
    // With old members a and b and new members b and c, the loop above drops this list from a and
    // b and the loop below adds it to b and c, so b ends with exactly one reference.
    String containedlists=r.getVal("cCompoundLists");
    String[] cCompoundListval=r.getVals("cCompoundLists");
    if (containedlists!=null && containedlists.length()>0) {
      // Several values come from a multi-select and are joined by newlines; a single value may
      // hold names separated by ';', so "a;bob/b" becomes "a\nbob/b".
      if (cCompoundListval.length>1) {
        // multiple compoundlists values: multiple list selection for cCompoundList 
        containedlists=cCompoundListval[0];
        for (int i=1; i<cCompoundListval.length; ++i)
          containedlists+="\n"+cCompoundListval[i];
      } else containedlists=containedlists.replace(';','\n');
      gp.setProperty("cCompoundLists",containedlists); 
      StringTokenizer stk=new StringTokenizer(containedlists,"\n");
      while (stk.hasMoreTokens()) {
        String ln=stk.nextToken();
        String usr=user;
        int i=ln.indexOf('/');
        if (i>-1) {
          usr=ln.substring(0, i);
          ln=ln.substring(i+1);
        }
        String containerlists=getProperty(listType,usr,ln,"cContainerLists");
        setProperty(listType, usr, ln, "cContainerLists",
          containerlists+((containerlists.length()==0)?"":"\n")+user+"/"+list);
        writtenFileNames.add(getListFileName(listType,usr,ln));
      }
    }
    r.initParSeq();
    while (r.hasMoreParNames()) {
      String parName=r.nextParName();
      if (parName.startsWith("qf_"))
        gp.setProperty(parName,r.getVal(parName));
    }
    String fileName=getListFileName();
    // This list's file is written last, after all member files.
    gp.recWrite(fileName);
    if (session!=null) IMAdminLogger.logFileAction(session, user, LIST_TYPE_NAMES[m_type], list+".rec", "CREATE", null);
    writtenFileNames.add(fileName);
    // The names cover every member file visited, old and new, then this list's file; a member
    // present in both loops appears twice.
    return writtenFileNames;
  }

  /**
   * Strips owner prefixes from a ';'- or newline-separated list, so "bob/a;b" gives "a\nb"; empty
   * tokens are skipped and no trailing newline is added.
   */
  public static String removeOwnerNames(String _lists) {
    StringTokenizer stlists=new StringTokenizer(_lists.replace(';','\n'),"\n");
    String res="";
    while (stlists.hasMoreTokens()) {
      String l=stlists.nextToken();
      int i=l.indexOf("/");
      if (i>-1) l=l.substring(i+1);
      res+=l;
      if (stlists.hasMoreTokens()) res+="\n";
    }
    return res;
  }
  
  /**
   * Runs proliferate.sh from DOTCOM_HOME with -f and the file name, passing HOME as the only
   * environment variable; any Throwable is swallowed, so callers get no sign of failure.
   */
  public static void proliferateFile(String filename) {
    try {
      String[] cmd=new String[3];
      String[] env=new String[1];
      cmd[0]=IMEnvBase.getEnv("DOTCOM_HOME")+"/proliferate.sh";
      cmd[1]="-f";
      cmd[2]=filename;
      env[0]="HOME="+IMEnvBase.getEnv("HOME");
      Helper.runCommand(cmd, env);
    } catch (Throwable ignored) {
    }
  }
  
  /**
   * Calls proliferateFile for each name in order; since failures are swallowed there, one failure
   * does not stop the rest.
   */
  public static void proliferateFiles(List<String> filenames) {
    for (int i=0; i<filenames.size(); ++i) {
      proliferateFile(filenames.get(i));
    }
  }
  
 
  /**
   * Splits a newline-separated property into its entries; a missing file or property gives an
   * empty list, and blank lines are skipped.
   */
  public static List<String> getPropertyList(int type, String user, String listname, String propName){
    List<String> cCompoundLists = new ArrayList<String>();
    String listProperty = getProperty(type, user, listname, propName);
    StringTokenizer stk=new StringTokenizer(listProperty,"\n");
    while (stk.hasMoreTokens()) {
      cCompoundLists.add(stk.nextToken());
    }
    return cCompoundLists;
  }

  /**
   * Reads the whole file on each call; a missing file and a missing property both give the empty
   * string.
   */
  public static String getProperty(int type, String user, String listname, String propName) {
    String listFileName=getListFileName(type,user,listname);
    if (new File(listFileName).exists()) {
      IMProperties gp=new IMProperties();
      gp.recRead(listFileName);
      return gp.getProperty(propName, "");
    }
    return "";
  }
  
  /**
   * True only for a non-empty value, so a property stored as empty counts as absent.
   */
  public static boolean containsKey(int type, String user, String listname, String propName) {
    return getProperty(type, user, listname, propName).length()>0;
  }
  
  public static boolean isCompound(int type, String user, String listname) {
    return containsKey(type, user, listname, COMPOUNDLISTS);
  }
  
  public boolean isCompound() {
    return containsKey(m_type, user, list, COMPOUNDLISTS);
  }
  
  /**
   * A list counts as deletable when no compound refers back to it, meaning its cContainerLists is
   * empty or missing.
   */
  public static boolean isDeletable(int type, String user, String listname) {
    return !containsKey(type, user, listname, CONTAINERLISTS);
  }
  
  /**
   * Reads, changes and rewrites the whole file; when the file does not exist nothing is created
   * and the value is not stored.
   */
  public static void setProperty(int type, String user, String listname, String propName, String value) {
    String listFileName=getListFileName(type,user,listname);
    if (new File(listFileName).exists()) {
      IMProperties gp=new IMProperties();
      gp.recRead(listFileName);
      gp.setProperty(propName, value);
      gp.recWrite(listFileName);
    }
  }

  /**
   * Same read-modify-write pattern as setProperty, and likewise does nothing for a missing file.
   */
  public static void removeProperty(int type, String user, String listname, String propName) {
    String listFileName=getListFileName(type,user,listname);
    if (new File(listFileName).exists()) {
      IMProperties gp=new IMProperties();
      gp.recRead(listFileName);
      gp.remove(propName);
      gp.recWrite(listFileName);
    }
  }

  public static String getListFolderName(int listType, String user) {
    // User bob with type 1 gives USERS_DATA/bob/filters/userlists; a type outside LIST_SUBDIRS
    // throws ArrayIndexOutOfBoundsException.
    return IMEnvBase.getEnv("USERS_DATA")+"/"+checkPathComponent(user)+"/filters"+LIST_SUBDIRS[listType];
  }

  public static String getListFileName(int listType, String user, String listname) {
    return getListFolderName(listType, user)+"/"+checkPathComponent(listname)+".rec";
  }

  /**
   * Rejects names that would lead into another folder: any '/' or '\', or exactly "." or "..".
   * Null passes and ends up as "null" in the path.
   */
  private static String checkPathComponent(String name) {
    if (name!=null && (name.indexOf('/')>-1 || name.indexOf('\\')>-1 || name.equals(".") || name.equals("..")))
      throw new IllegalArgumentException("Invalid user or list name: "+name);
    return name;
  }
  
  public String getListFileName() {
    return getListFileName(this.m_type, this.user, this.list);
  }
  
  /**
   * Inverse of getListFileName: /d/bob/filters/userlists/foo.rec yields user bob, list foo and
   * type 1, while /d/bob/filters/foo.rec yields type 0.
   */
  public void setListFileName(String filename) throws IMException {
    if (!filename.endsWith(".rec"))
      throw new IMException("Malformed list-fileName: "+filename);
    filename = filename.substring(0, filename.length()-4);
    int pos = filename.lastIndexOf("/");
    if ((pos<0) || (pos==filename.length()-1)) 
      throw new IMException("Malformed list-fileName: "+filename);
    String listname = filename.substring(pos+1);
    String foldername = filename.substring(0, pos+1);
    pos = foldername.lastIndexOf("/filters/");
    if (pos>-1) {
      // pos+8 lands on the last '/' of "/filters/" and the folder's trailing '/' is cut, giving
      // the LIST_SUBDIRS form; an unknown subfolder leaves m_type unchanged.
      String subdir = foldername.substring(pos+8, foldername.length()-1); // "" or e.g. "/userlists"
      for (int j=0; j<GenericUserList.LIST_SUBDIRS.length; ++j) {
        if (subdir.equals(GenericUserList.LIST_SUBDIRS[j])) {
          this.setListType(j);
          break;
        }
      }
      // Without "/filters/" in the path, the folder's last component is taken as the user and
      // m_type is not touched.
      foldername = foldername.substring(0, pos);
    }
    pos = foldername.lastIndexOf("/");
    if ((pos<0) || (pos==foldername.length()-1)) 
      throw new IMException("Malformed list-fileName: "+foldername);
    String username = foldername.substring(pos+1);
    this.setUser(username);
    // The name taken after the last '/' has no '/', so setList changes only the list field here.
    this.setList(listname);    
  }

  public boolean exists() {
    return (new File(getListFileName())).exists();
  }
  
  /**
   * Builds the field manager for the primary page of m_type; a type outside INDEXPAGES or with no
   * registered page gets a plain IMBaseFieldManager instead.
   */
  public final FieldManager getDefaultFieldManager(IMSession session) {
    if ((m_type>-1)&&(m_type<INDEXPAGES.size())&&(INDEXPAGES.get(m_type)!=null)&&
        (INDEXPAGES.get(m_type).size()>0))
      return IMBaseFieldManager.createFieldManager(session,(INDEXPAGES.get(m_type)).get(0),null);
    else return new IMBaseFieldManager();
  }
  
}
