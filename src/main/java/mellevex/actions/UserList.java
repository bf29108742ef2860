/*
 * Adds two things to a generic user list: the list's DcActions and the SQL filter clause built
 * from the list file. Each instance loads every action from DcActionManager. setListUserRights
 * keeps only the actions whose required rights occur in the user's rights string. The action
 * getters and updateActions work on that subset, and the getters return null until it is set.
 * setList, rename and delete carry all actions along with the list. Renaming or deleting the
 * @system ".archive" filter first writes a backup file. The filter methods OR together the clauses
 * of a compound list's member lists and AND the list's own clause onto them. A static lock keyed
 * by user and list name serialises work on one list.
 */
package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMListFileReadException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.CopyUserToolbox;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.lists.GenericUserList;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockMgr;
import mellevex.util.Syslog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
   This class is used to manage user lists.
*
*/
public class UserList extends GenericUserList
{
	public static final String PREFETCHFILTERNAME = "prefetch";
	public static final String PREFETCHLITEFILTERNAME = "prefetch-lite";
	public static final String ACCESSFILTERNAME = ".access";
	public static final String ARCHIVEFILTERNAME = ".archive";
    

	protected  static Syslog m_logger = new Syslog("UserList", 0,  IMEnvBase.getEnv("LOG_FACILITY"));
	/**
	 * DEBUG is a compile-time false constant, so DEBUG(String) never reaches the logger.
	 */
	protected static final boolean DEBUG = false; 
	protected static void DEBUG( String s )
	{
		if ( DEBUG  ) {
			m_logger.debug( null, s );
		}
	}

    /**
     * Shared by all instances; the lock key joins user and list with "_", so user "u1" and list
     * "ct" lock "u1_ct". Every acquire needs a matching release with the same pair.
     */
    static LockMgr m_lockManager = new LockMgr();
    static public void acquireListLock(String u, String lname){m_lockManager.lock(u+"_"+lname);}
    static public void releaseListLock(String u, String lname){m_lockManager.release(u+"_"+lname);}


	public UserList()
	{
	}

	/**
	 * Runs for every new instance. rename, delete and setList use this full array, whatever rights
	 * were set.
	 */
	DcAction[] actionsAll = DcActionManager.getActions();
	/**
	 * Null until setListUserRights runs; while null, the action getters return null and
	 * updateActions does nothing.
	 */
	DcAction[] actionsDependsOnRigths;

	public String getListTmpFileName()
	{
		return getListFolderName(m_type, user)+"/"+this.list+".tmprec";
	}

	public void setListUserRights(String rights)
	{
		Vector<DcAction> v = new Vector<DcAction>();
		for (int i = 0; i < actionsAll.length; i++)
		{
			// Substring match: rights "RWD" keeps actions that require "W" or "RW". Order follows
			// actionsAll.
			if (-1 != rights.indexOf(actionsAll[i].getReqRights()))
				v.add(actionsAll[i]);
		}
		actionsDependsOnRigths = v.toArray(new DcAction[0]);
	}

	@Override
	public void setList(String list)
	{
		// The superclass sets the list first; then every action, not only the permitted ones, is
		// pointed at the same user and list.
		super.setList(list);
		for (int i = 0; i < actionsAll.length; i++)
		{
			actionsAll[i].setList(user, list);
		}
	}

	public String[] getActionsFIDarray()
	{
		if (actionsDependsOnRigths == null)
			return null;
		String[] ret = new String[actionsDependsOnRigths.length];
		for (int i = 0; i < actionsDependsOnRigths.length; i++)
		{
			// Same order as getActionsNameArray and getActionsStates, so index i refers to one
			// action in all three.
			ret[i] = actionsDependsOnRigths[i].getFID();
		}
		return ret;
	}

	public String[] getActionsNameArray()
	{
		if (actionsDependsOnRigths == null)
			return null;

		String[] ret = new String[actionsDependsOnRigths.length];
		for (int i = 0; i < actionsDependsOnRigths.length; i++)
		{
			String actionName = actionsDependsOnRigths[i].getName();
			// A name such as "Send Copy" is looked up as "ACTIONS_SEND_COPY"; only spaces are
			// replaced.
			ret[i] = LocalizedMessage.getSimpleMessage("ACTIONS_"+ actionName.toUpperCase().replace(" ", "_"));
		}
		return ret;
	}

	public List<String> getEnabledActionsNameList()
	{
		if (actionsDependsOnRigths == null){
			Helper.DEBUG("getEnabledActionsNameList", "NULL" );
			return null;
		}
               
		List<String> actionsNameList = new ArrayList<String>();
		
		for (int i = 0; i < actionsDependsOnRigths.length; i++)
		{
			Helper.DEBUG("getEnabledActionsNameList", "Found: "+actionsDependsOnRigths[i].getName());
			// Returns an empty list, not null, when no permitted action is enabled.
			if( actionsDependsOnRigths[i].isEnable() ){
                            Helper.DEBUG("getEnabledActionsNameList", "Enabled ");
                            actionsNameList.add(actionsDependsOnRigths[i].getName());
			}
		}
		return actionsNameList;
	}
	
	public String getActionsStates()
	{
		if (user == null || list == null || actionsDependsOnRigths == null)
			return null;

		StringBuffer ret = new StringBuffer("");
		for (int i = 0; i < actionsDependsOnRigths.length; i++)
		{
			// Example: enabled, disabled, enabled gives " on off on", with a leading blank before
			// each entry.
			ret.append(actionsDependsOnRigths[i].isEnable()? " on": " off");
		}

		return ret.toString();
	}


	public void acquireListLock()
	{
		// Uses the current user and list fields, so call it after setUser/setList and release it
		// with the same values.
		UserList.acquireListLock(user, list);
	}
	
	public void releaseListLock()
	{
		UserList.releaseListLock(user, list);
	}

	public boolean updateActions(IMRequest rq, IMSession ims)
	{
		List<String> actionsNameList =	getEnabledActionsNameList();
		// With no permitted enabled action, the method returns true without saving the list from
		// the request.
		if(actionsNameList==null || actionsNameList.size()==0){
			return true;
		}
		//first take decision if we need to use tmp files
		boolean someActionsHasToBeApplied = false;
		// The flag is set when some enabled action has no ActionApply<name>=Yes in the request (a
		// missing parameter counts). Example: A=Yes and B absent sets it, and only B gets a
		// current-state file below.
		for(int i=0; i < actionsNameList.size(); i++ ){
			String actName = actionsNameList.get(i);
			String apply = rq.getVal("ActionApply" + actName);
			Helper.DEBUG("lists.jsp - SaveOverWriteActions", "enabled action: " + actName +" ,apply: "+apply);
			if( !"Yes".equals(apply)) {
				someActionsHasToBeApplied = true;
			}
		}
		if(someActionsHasToBeApplied){
			// Copies the current list file to the .tmprec name. The request's list is saved next,
			// the state files are generated against it, and then the copy is renamed back over the
			// list file. If no list file existed, nothing is copied and the saved list stays.
			File fList = new File(getListFileName());
			try {
				if( fList.exists() ){
					Helper.copy( fList, new File(getListTmpFileName()));
				}
			} catch (IOException ex) {
				Helper.DEBUG("EXCEPTION in userList.updateActions: ",Helper.throwable2String(ex));
				// A failed copy returns false before the list is saved or any state file is
				// touched.
				return false;
			}

			//save the list from the request
			save(this.getListType(),rq,ims);

			//create tmp states resp to original files - only when necessary
			boolean ret=true;
			for (int i = 0; i < actionsDependsOnRigths.length; i++)
			{
				if (actionsDependsOnRigths[i].isEnable())
				{
					String actionName = actionsDependsOnRigths[i].getName();
					if( "Yes".equals(rq.getVal("ActionApply" + actionName)))
					{
						//do nothing
					}
					else {
						try {
							// A Throwable from one action marks the result false, but the
							// remaining actions still run.
							actionsDependsOnRigths[i].generateCurrentStateTmpFile(ims);
						}
						catch (Throwable ex) {
							ret=false;
						}
					}
				}
			}
			{
				//put the copied list file back in place
				File tmpFile = new File(getListTmpFileName());
				if( tmpFile.exists() ){
					tmpFile.renameTo(fList);
				}
			}
			// The copy has already been renamed back here, so a failure skips generateAddList and
			// the renaming of state files.
			if(ret == false)
			{
				return false;
			}
		}
		//incremental batch save as necessary
		try {
			// Runs for every enabled action, whatever its ActionApply value. A read exception
			// stops the remaining actions and returns false before any state file is renamed.
			for (int i = 0; i < actionsDependsOnRigths.length; i++)
			{
				Helper.DEBUG("getEnabledActionsNameList", "Found: "+actionsDependsOnRigths[i].getName());
				if( actionsDependsOnRigths[i].isEnable() ){
					actionsDependsOnRigths[i].generateAddList( ims );
				}
			}
		} catch (IMListFileReadException ex) {
			return false;
		}
		// change states tmp in regular
		if( someActionsHasToBeApplied ){
			// Only after all add lists succeed are the temporary state files made regular, for the
			// same actions that got one above.
			for (int i = 0; i < actionsDependsOnRigths.length; i++)
			{
				if (actionsDependsOnRigths[i].isEnable())
				{
					String actionName = actionsDependsOnRigths[i].getName();
					if( "Yes".equals(rq.getVal("ActionApply" + actionName)))
					{
						//do nothing
					}
					else {
						actionsDependsOnRigths[i].renameStateTmpFile(ims);
					}
				}
			}
		}

		return true;
	}

	@Override
	public void rename(String newName, IMSession ims) throws IOException {
		// A UserList with no list set renames nothing.
		if (list == null)
			return;
		if (new File(getListFileName(m_type, user, newName)).exists())
			throw new IOException("the list " + newName + " exists");	// before the actions are renamed
		
		// back up the archive filter before renaming it
		if("@system".equals(user) && ".archive".equals(list)) {
			
			// Even on rename the backup name ends in ".deleted.rec", for example
			// backup.archive.<millis>.deleted.rec. The file holds a header line followed by the
			// list content from getListContent4Backup.
			String backupName = IMEnvBase.getEnv("USERS_DATA")
					+ "/@system/filters/backup";
			File f = new File(backupName);
			if (!f.exists()) {
				f.mkdir();
			}
			File backup = new File(f, "backup.archive."
					+ System.currentTimeMillis() + ".deleted.rec");
			String content = "# this filter was removed by renaming to " + newName + " by "
					+ ims.getRegID() + " at " + DicomSrvToolbox.getCurrentDate() + "\n" 
					+ this.getListContent4Backup(backup.getAbsolutePath());

			Helper.writeTextFile(backup.getAbsolutePath(), content);
			CopyUserToolbox.proliferate(backup.getAbsolutePath());
		}

		// Actions follow the new name only for m_type 0, and they are renamed before the
		// superclass renames the list.
		if (m_type == 0) {
			for (int i = 0; i < actionsAll.length; i++) {
				actionsAll[i].rename(newName);
			}
		}

		super.rename(newName, ims);
	}

	/** used for the backup, when deleting or renaming .archive
	 */
	public String getListContent4Backup(String backup) throws IOException {

		// Drops ".rec" so that member copies are named like
		// backup.archive.<millis>.deleted.comp0.rec next to the backup.
		if (backup.endsWith(".rec"))
			backup = backup.substring(0, backup.length() - 4);
		
		IMMultiValProperties props = new IMMultiValProperties();
		props.recRead(this.getListFileName());
		// Each member of a compound list is copied next to the backup, and the property is
		// rewritten to point at the copies. The saved content then refers to those copies instead
		// of the live member lists.
		if (props.containsKey("cCompoundLists")) {
			String[] cis = props.getPropertyArray("cCompoundLists");
			UserList uList = new UserList();
			uList.setUser(user);
			for (int i = 0; i < cis.length; i++) {
				uList.setUser(user);
				uList.setList(cis[i]);

				String compiFilter = backup + ".comp" + i + ".rec";

				Helper.copy(new File(uList.getListFileName()), new File(
						compiFilter));
				this.proliferateFile(compiFilter);
				cis[i] = compiFilter;
			}
			props.setPropertyArray("cCompoundLists", cis);
		}

		// Only the in-memory properties were rewritten; the list file itself is not modified here.
		// ByteArrayOutputStream.toString uses the platform default charset.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		props.recSave(buf);
		String content = buf.toString();
		buf.close();

		return content;
	}


	/** 
	 * @note when use it in mode 'save for later use', it is necessary to 
	 * use proliferateFiles( delete() ).
	 */
	public List<String> delete(IMSession ims, boolean byeFilter) throws IMGeneralException,
			IOException {
		// A UserList with no list or user set deletes nothing and returns an empty list.
		if (list == null || user == null)
			return new ArrayList<String>();


		// Throws before any file is written or deleted.
		if (!isDeletable(m_type, user, list)) {
			throw new IMGeneralException(
					"This list cannot be deleted, because it is referenced by at least one compound list!",
					"cases/lists.jsp", "Delete error", "/cases/lists.jsp");
		}

		Vector<String> del = new Vector<String>();
		// back up the archive filter before deleting it
		if("@system".equals(user) && ".archive".equals(list) && byeFilter) {
			String backupName = IMEnvBase.getEnv("USERS_DATA")
					+ "/@system/filters/backup";
			File f = new File(backupName);
			if (!f.exists()) {
				f.mkdir();
			}
			File backup = new File(f, "backup.archive."
					+ System.currentTimeMillis() + ".deleted.rec");
			String content = "# this filter was deleted by " + ims.getRegID() + " at "
			+ DicomSrvToolbox.getCurrentDate() + "\n"
			+ this.getListContent4Backup(backup.getAbsolutePath());
			
			Helper.writeTextFile(backup.getAbsolutePath(), content);
			// The backup is only written, not proliferated. The caller receives its path together
			// with the superclass's and the actions' deleted paths, as the note above requires.
			del.add(backup.getAbsolutePath());
		}

		del.addAll(super.delete(ims));
				
		// Action files are removed only for m_type 0; actions that return null add no path.
		if (m_type == 0) {
			for (int i = 0; i < actionsAll.length; i++) {
				String d = actionsAll[i].delete();
				if (d != null)
					del.add(d);
			}
		}

		return del;
	}
	
	public static void backupArchiveList(IMSession ims) throws IMGeneralException, IOException {
		UserList uList = new UserList();
		uList.setUser("@system");
		uList.setList(".archive");
		
		File aFil = new File(uList.getListFileName());

		String backupName = IMEnvBase.getEnv("USERS_DATA")
				+ "/@system/filters/backup";
		File f = new File(backupName);
		if (!f.exists()) {
			f.mkdir();
		}
		File backup = new File(f, "backup.archive."
				+ System.currentTimeMillis() + ".created.rec");
		String content = "";

		if (aFil.exists()) {
			content = "# this filter was replaced by " + ims.getRegID() + " at "
			+ DicomSrvToolbox.getCurrentDate() + "\n"
			+ uList.getListContent4Backup(backup.getAbsolutePath());
			UserList.proliferateFiles( uList.delete(ims, false));
		} else {
			content = "# a new filter was placed by " + ims.getRegID() + " at "
			+ DicomSrvToolbox.getCurrentDate() + "\n" ;
		}

		Helper.writeTextFile(backup.getAbsolutePath(), content);
		UserList.proliferateFile(backup.getAbsolutePath());
	}
	
	
	/*
	 * retrieving and evaluating the filter clause
	 */

	public String getFilterClause() {
		// A list without a file contributes no condition.
		if (!exists())
			return "";

		String subquery = "";		
		
		// Each member's clause is built recursively, its leading AND is stripped and it is
		// OR-joined. Example: members giving " AND a=1" and " AND b=2" build " OR (a=1) OR (b=2)",
		// and substring(3) turns this into "((a=1) OR (b=2))". Members with an empty clause are
		// skipped.
		if (isCompound()) {
			UserList uList = new UserList();
			uList.setUser(user);

			IMProperties listProps = new IMProperties();
			listProps.recRead(this.getListFileName());
			String compiFilter = listProps.getProperty("cCompoundLists");
			StringTokenizer st = new StringTokenizer(compiFilter, "\n");
			while (st.hasMoreTokens()) {
				uList.setUser(user);	// a bare name is the owner's, also after an owner/name
				uList.setList(st.nextToken());
				String clause = uList.getFilterClause();
				if (clause.startsWith(" AND") || subquery.startsWith("AND ")) {
					clause = clause.substring(4).trim();
				}
				if (clause.length() > 0) {
					subquery += " OR (" + clause + ")";
				}
			}
			if (subquery.length() > 0) {
				subquery = "(" + subquery.substring(3).trim() + ")";
			}
		}
		IMSession ims = IMSession.getSession();
		// The list's own conditions come from its file, read with the current session's default
		// field manager.
		String fClause = IMType.createFilterClause(this.getListFileName(),
				getDefaultFieldManager(ims)).trim();
		if (fClause.startsWith(" AND") || fClause.startsWith("AND ")) {
			fClause = fClause.substring(4).trim();
		}
		
		// The result is prefixed with " AND " so it can be appended to an existing WHERE clause.
		// Example: " AND ((a=1) OR (b=2)) AND c=3".
		if (fClause.length() > 0 && subquery.length() > 0) {
			subquery += " AND " + fClause;
		}else{
			subquery += fClause;
		}
		if (subquery.length()>0) {
			return " AND "+subquery;
		}
		return "";
	}
	
	/** returns the filter clause and the tables it uses */
	public static String[] getFilterClauseWithTables(String user, String listFileName){
		// ret[0] is the clause and ret[1] the ";"-joined tables; both stay "" when the file is
		// missing.
		String[] ret = new String[2];
		ret[0]="";ret[1]="";
		if (!new File(listFileName).exists())
			return ret;
		StringBuffer subquery = new StringBuffer();
		StringBuffer tables = new StringBuffer();
		IMProperties listProps = new IMProperties();
		listProps.recRead(listFileName);
		
		// Compoundness is detected by the presence of the cCompoundLists key in the file.
		if( listProps.containsKey("cCompoundLists") ){
			UserList uList = new UserList();
			uList.setUser(user);
			String compiFilter = listProps.getProperty("cCompoundLists");
			StringTokenizer st = new StringTokenizer(compiFilter, "\n");
			while (st.hasMoreTokens()) {
				uList.setUser(user);
				uList.setList(st.nextToken());
				
				String[] clause = uList.getFilterClauseWithTables();
				if (clause[0].startsWith(" AND") || clause[0].startsWith("AND ")) {
					clause[0] = clause[0].substring(4).trim();
				}
				if (clause[0].length() > 0) {
					subquery.append(" OR (" + clause[0] + ")");
					// Only members with a non-empty clause add their tables, each prefixed with
					// ";".
					tables.append(";"+clause[1]);
				}
			}
			if (subquery.length() > 0) {
				subquery = new StringBuffer("(" + subquery.substring(3).trim() + ")");
			}
		}
		
		String[] clause2 = IMType.createFilterClauseWithTables(listFileName);
		if (clause2[0].startsWith(" AND") || clause2[0].startsWith("AND ")) {
			clause2[0] = clause2[0].substring(4).trim();
		}
		
		if (clause2[0].length() > 0 && subquery.length() > 0) {
			subquery.append(" AND " + clause2[0]);
		}else{
			subquery.append(clause2[0]);
		}
		// The own tables are always appended, but they are returned only when some clause exists,
		// so ret[1] looks like ";t1;t2".
		tables.append(";"+clause2[1]);

		if (subquery.length()>0) {
			ret[0]=" AND "+subquery;
			ret[1]=tables.toString();
		}
		return ret;
	}
	
	public String[] getFilterClauseWithTables(){
		return getFilterClauseWithTables(this.user, this.getListFileName());
	}
	
	
	public  boolean isMatching(String sid)
	throws IMException
	{
		// The query runs in a fresh IMSession(null) for this list's user and list. String.valueOf
		// turns a null sid into the literal "null"; for example, 1.2'3 becomes '1.2''3'.
		WorklistTableParams p = new WorklistTableParams(user, list, false);
		WorklistResult wr = new WorklistResult( new IMSession(null) , p);
		// escape quotes so the id stays a single SQL literal
		wr.addToWhereClause(new QueryPart(" AND STYIUID='"+String.valueOf(sid).replace("'", "''")+"'"));
		
		// True when at least one row of the list's worklist has that STYIUID.
		boolean found = wr.next();
		wr.close();
		return found;
	}
}
