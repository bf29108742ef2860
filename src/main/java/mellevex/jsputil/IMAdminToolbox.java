package mellevex.jsputil;

import mellevex.actions.ActionCache;
import mellevex.exception.IMException;
import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.flag.IMTypeur;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.PasswordManager;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Name: IMAdminToolbox <BR>
 * Description: the class which contains all related functions and methods to User and Group Administration <BR>
 */
public class IMAdminToolbox {
	protected static final boolean DEBUG = true;
	protected static Syslog m_logger = null;
	static Syslog m_operLogger = null;
    public static final String AUTH_EP = "EP";
    public static final String AUTH_SYS = "SYSTEM";
    public static final String AUTH_GRP = "GROUP";
    /** For setting or retrieving the authentication target of the system. */
    public static final String SYS_AUTH_TARGET = "SYS_AUTH_TARGET";
    /**
     * Resolved once at class load from the CONF environment entry.
     */
    private static final String AUTH_CONF = IMEnvBase.getEnv("CONF") + "/auth.conf";

	static {
		m_logger = new Syslog( "IMAdminToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));
		m_operLogger = new Syslog( "IMAdminToolBox", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	}
	
	protected static void DEBUG(String outString) {
		// Level 7 on the syslog scale, i.e. debug.
		m_logger.syslog( 7, outString );
	}

	/**
	 * bind the given values in order to the parameters of a statement.
	 * @return the number of parameters bound
	 */
	private static int bindValues(PreparedStatement ps, List<String> values) throws SQLException {
		int i = 0;
		// Parameters are 1-based, so the first value goes to index 1. The returned count lets the
		// caller bind a following WHERE argument at count+1.
		for (String value : values) ps.setString(++i, value);
		return i;
	}

	/**
	 * compose Properties out of IMSession for a given prefix.
	 * Every property of an IMSessions request that has a name starting with "prefix"
	 * is collected into an instance of java.util.Properties. For the collected properties
	 * the prefix is removed from the name.
	 * @param session			an IMSession holding request and sessionVariables
	 * @param prefix			e.g. "qi_" or "ql_"
	 */
	public static Properties makeProp(IMSession session,String prefix) {
		Properties prop=new Properties();
		int prefixSize=prefix.length();
		String ui;
	
		// Multiple values of one parameter are concatenated without a separator. Example: prefix
		// "qi_[X]_" with parameter "qi_[X]_g" gives key "g".
		for (Enumeration e=session.request.getParameterNames(); e.hasMoreElements();) {
			ui=(String)e.nextElement();
			if ( ui.startsWith(prefix) ) {
				String[] sa=session.request.getParameterValues(ui);
				String uiVal="";
				if ( sa != null ) for ( int iter=0; iter<sa.length; iter++ ) uiVal += sa[iter];
				prop.setProperty( ui.substring(prefixSize), uiVal );
			}
		}
		return prop;
	}

	/**
	 * check if a user exists in the definited database.
	 * @param sUserID			the user ID
	 * @param sTable		the table name
	 */
	public static boolean existUser(String sUserID, String sTable) throws IMUserAdminException {
		// execute
		try	{
            // Only the ID is bound; the table name is part of the SQL text. Any matching row
            // counts as existing.
            String sQuery = "SELECT * FROM "+ sTable + " WHERE " + "ID=?";
            PreparedStatement stmt = IMEnv.getDB().prepareStatement( sQuery );
            stmt.setString(1, sUserID);
            ResultSet rs = stmt.executeQuery();
            boolean bHasResult = rs.next();
			rs.close();
            return bHasResult;
		}
		catch ( SQLException sqle ) {
			// throws an IMUserAdminException
			throw new IMUserAdminException("An error occured while checking if the user ID already exists.");
		}
	}

	/**
	 * get the user group from the database
	 * @param uId		the user ID
	 */
	public static String getUserGroup(String uId) {
		// execute
		try	{
		    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
		    ps.setString(1, uId);
		    ResultSet rs = ps.executeQuery();
		    // null means both "no such user" and a failed query.
		    if ( !rs.next() ) return null;
			return rs.getString("AGROUP");
		}
		catch ( SQLException sqle ) {
			Helper.DEBUG("IMAdminToolbox.getUserGroup",Helper.throwable2String(sqle));
			return null;
		}
	}
	
	/**
	 * checks maximum number of already installed users with
	   number of licensed users in C&T installations.
	   throws IMUserAdminException if the count of users exceeds the licensed number.
	 */
	public static void checkNewUserLicense(IMSession session) throws SQLException, IMUserAdminException {
		String sCTUserCount = session.sessionVariables.getProperty("CTUserCount");
		String sQuery = "select COUNT(*) from " + IMEnvBase.getEnv("ACCESSTBL");

		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sQuery );
		ResultSet rs = stmt.executeQuery();
		rs.next();
		// The column is read by its label "COUNT(*)". An unparsable value counts as 0 users.
		String countUser = rs.getString("COUNT(*)");
		rs.close();
		int iUserCount = 0;
		try {
			iUserCount = Integer.parseInt( sCTUserCount );
		}
		catch (Throwable t) {}
		int countUserNum=0;
		try	{
			countUserNum = Integer.parseInt(countUser);
		}
		catch (Throwable t) {}
		// A missing or unparsable licensed count reads as 0 and means no limit. Otherwise creation
		// is refused once the existing rows reach the limit: with 10 licensed and 10 rows, the
		// 11th is refused.
		if  ( (iUserCount != 0) && (  iUserCount <= countUserNum) )
			throw new IMUserAdminException("You have a license for only "+sCTUserCount+" users on your system!");
	}
	
	/**
	 * add or modify the group data.
	 * @param	session			our client session
	 */
	public static void saveGroup(IMSession session) throws IMUserAdminException, SQLException {
		// initialize
		Properties changes = new Properties();

		// collect data
		String cID = session.request.getParameter("cID");
		String qnID = session.request.getParameter("qn_ID");
		boolean bCreate = (qnID != null);

		String sID = (bCreate? qnID : cID);
		changes.setProperty("ID",sID);

		String sNote = session.request.getParameter("qn_NOTE");
		if (sNote != null) changes.setProperty("Note",sNote);

		String sError = "";
		String colID;
		// collect data
		for (Enumeration e=session.request.getParameterNames(); e.hasMoreElements();) {
			String ui=(String)e.nextElement();	//ui is "qe_" + field
			if ( ui.startsWith("qe_") ) {	//new data
				DEBUG("processing "+ui);
				colID=ui.substring(3);
				String fieldID = "";
				String sqlt="";
				String sqlArg;
				if (colID.startsWith("[")) {		// query by column id
					fieldID=colID.substring(1,colID.length()-1);
					sqlt = "SELECT UINAME,DBNAME,VR from Dcfields where COLID=?";
					sqlArg = fieldID;
				}
				else {	// defined DICOM attributes
					sqlt = "SELECT UINAME,DBNAME,VR from Dcfields where DICOMTAG=?";
					sqlArg = colID;
				}
				String uiName = null;
				String dbName = null;
				String vr_t = null;
				try {
				    PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlt);
				    ps.setString(1, sqlArg);
				    ResultSet rset = ps.executeQuery();
					if (rset.next() ) {
						uiName = rset.getString("UINAME");
						dbName = rset.getString("DBNAME");
						vr_t = rset.getString("VR");
					}
					rset.close();
				}
				catch (Throwable t) {}
				String colValue=session.request.getParameter(ui);
				// A qs_ value overrides the qe_ value unless it is "[-]". "[-]" means the value
				// must be assembled from the qi_ inputs by the field's type.
				String val = session.request.getParameter("qs_"+colID);
				if ( (val != null) && (!"[-]".equals(val)) )
					colValue=val;
				if ("[-]".equals(colValue)) {		// any table
					Properties prop=makeProp(session,"qi_"+colID+"_");
					IMType type = IMType.getTypeFor(fieldID,vr_t);
					try	{
						colValue = type.convertInput(prop);
					}
					catch ( IMException imEx ) {
						sError +=uiName+": "+imEx.getMessage();	// collect errors for all fields
						DEBUG("ui:"+uiName+" imEx.getMessage():"+imEx.getMessage());
					}
				}
				// qo_ holds the value originally shown; fields whose value equals it are left out
				// of the changes.
				val = session.request.getParameter("qo_"+colID);
				// RIGHTS submitted here never carry '@' or 'X'; changeGroup decides whether '@' is
				// kept.
				if ("RIGHTS".equals(dbName) && (colValue != null)) {
					if  (colValue.indexOf("@") != -1)
						colValue = Helper.replace(colValue,"@","");
					if  (colValue.indexOf("X") != -1)
						colValue = Helper.replace(colValue,"X","");			
				}

				// filter fields untouched by the user
				if  (! colValue.equals(val) )
					changes.setProperty(dbName,colValue);
			}
		}
		// All conversion errors are reported together, and nothing is written if any field failed.
		if ( !"".equals(sError) ) throw new IMUserAdminException(sError);

		changeGroup( session, changes, bCreate );
		// proliferateGroup needs the stored ID, in which spaces became underscores.
		if (bCreate) sID = sID.replace(' ','_');	// the ID as changeGroup stored it

		// distribute the group data to remote servers
		proliferateGroup( sID, false );
		// The cached group list is refreshed so the new or changed group shows up.
		IMTypegr.fillGroups();
	}

	/**
	 * add or modify the user data.
	 * @param	session			our client session
	 */
	public static void saveUser(IMSession session) throws IMUserAdminException, SQLException, NoSuchAlgorithmException {
		saveUser(session,true);
	}

	/**
	 * add or modify the user data.
	 * @param	session			our client session
	 */
	public static void saveUser(IMSession session, boolean bAdmin) throws IMUserAdminException, SQLException, NoSuchAlgorithmException {
		// initialize
		Properties changes = new Properties();

		// collect data
		String cID = session.request.getParameter("cID");
		String qnID = session.request.getParameter("qn_ID");
		boolean bCreate = (qnID != null);		// new user?
		String sID = (bCreate? qnID : cID);
		changes.setProperty("ID",sID);

		String PW1=session.request.getParameter("qn_PW1");
		String PW2=session.request.getParameter("qn_PW2");
		// Only an admin may set passwords through this form. Otherwise both fields are ignored,
		// and the match checks below never fire.
		if (! bAdmin) {
			PW1 = PW2 = null;
		}
		// A new user submitted with both password fields empty gets the ID plus "1" as password,
		// e.g. "jdoe" becomes "jdoe1". changePWD="yes" tells the caller to force a change. The ID
		// here is taken before spaces are replaced.
		if (bCreate && "".equals(PW1) && "".equals(PW2)) {
			PW1 = sID+"1";
			PW2 = PW1;
			session.request.setAttribute("changePWD","yes");
		}
		else {
			session.request.setAttribute("changePWD","no");
		}
		if ((PW1 != null) && (PW1.length() > 0)) {
			try {
				PasswordToolbox.checkNewPassword(PW1);
			} catch (Throwable t) {
				throw new IMUserAdminException(t.getMessage());
			}
			changes.setProperty("PASSWD",PW1);
		}

        String sNote = session.request.getParameter("qn_NOTE");
        if (sNote != null) changes.setProperty("Note",sNote);

		// determine user's auth target (static users are dealt with in verifyPasswordAndRestriction())
        String auth_target = session.request.getParameter("qi_[USAT]_g");
        if (auth_target == null) auth_target = AUTH_GRP;

        if (AUTH_GRP.equals(auth_target)) {
            // user's group
            String group = session.request.getParameter("qi_[UGRP]_g");
            // On edit the form may omit the group, so the stored group is used. Without either
            // there is no way to resolve the target.
            if (group == null) {
                group = getUserGroup(sID);
                if (group == null)
                    throw new RuntimeException("Determining group of user " + sID + " failed: " + Helper.getTrace());
		    }

            try {
                auth_target = getGroupAuthTarget(group);
            } catch (Exception e) {
                throw new RuntimeException("Getting auth target for group " + group + " failed: " + Helper.toString(e));
            }
        }

        if (AUTH_SYS.equals(auth_target)) auth_target = getSysAuthTarget();

        // user password entry required if the user's auth target is endpoint
		boolean bNeedPassword = AUTH_EP.equals(auth_target);

		// A new EP user must supply matching passwords; a null PW1 fails too. In every other case
		// they are compared only when a first password was given.
		if (bCreate && bNeedPassword) {
			if (PW1 == null || ! PW1.equals(PW2)) {
				throw new IMUserAdminException("The second password typed doesn't match the first one.");
			}
		}
		else if (PW1 != null && ! PW1.equals(PW2)) {
			throw new IMUserAdminException("The second password typed doesn't match the first one.");
		}

		String colID;
		// collect data

		String sError = "";
		for (Enumeration e=session.request.getParameterNames(); e.hasMoreElements();) {
			String ui=(String)e.nextElement();	//ui is "qe_" + field
			if ( ui.startsWith("qe_") ) {	//new data
				DEBUG("processing "+ui);
				colID=ui.substring(3);
				// User fields must be addressed by column id in brackets, e.g. "qe_[UGRP]" gives
				// field id "UGRP". Any other form aborts the whole save.
				if (colID.startsWith("[")) {		// field given by column id
					String fieldID=colID.substring(1,colID.length()-1);
					String uiName = IMBaseFieldManager.staticGetUiName(fieldID);
					String dbName = IMBaseFieldManager.staticGetDbName(fieldID);
					String colValue=session.request.getParameter(ui);
					String vr_t = IMBaseFieldManager.staticGetVR(fieldID);
					String val = session.request.getParameter("qs_"+colID);
					if ( (val != null) && (!"[-]".equals(val)) )
						colValue=val;
					if ("[-]".equals(colValue)) {		// any table
						Properties prop=makeProp(session,"qi_"+colID+"_");
						IMType type = IMType.getTypeFor(fieldID,vr_t);
						try	{
							colValue = type.convertInput(prop);
						}
						catch ( IMException imEx ) {
							sError +=uiName+": "+imEx.getMessage();	// collect errors for all fields
							DEBUG("ui:"+uiName+" imEx.getMessage():"+imEx.getMessage());
						}
					}
					val = session.request.getParameter("qo_"+colID);
					// filter fields untouched by the user
					if  (! colValue.equals(val) )
						changes.setProperty(dbName,colValue);
				}
				else
					throw new RuntimeException("Malformed input field: "+colID);
			}
		}
		// All conversion errors are reported together, and nothing is written if any field failed.
		if ( !"".equals(sError) ) throw new IMUserAdminException(sError);

		String sTempID = session.request.getParameter("cTempID");
		changeUser( session, changes, bCreate, sTempID );
		if (bCreate) sID = sID.replace(' ','_');	// the ID as changeUser stored it

		// Runs after changeUser so it sees the ID with spaces already replaced by underscores.
		PasswordManager pwMgr = new PasswordManager( sID );
		pwMgr.processForm( session.request );

		// distribute the user data to remote servers
		proliferateUser( sID, false );
	}
	
	/**
	 * process add/edit group.
	 * @param changes			collected parameters to edit
	 * @param bCreate			true/false logic to identify add or edit.
	 */
	public static void changeGroup( IMSession session, Properties changes, boolean bCreate ) throws IMUserAdminException, SQLException {
		// check
		String sID = changes.getProperty("ID");
		if ( (sID == null) || (sID.equals("") ) ) throw new IMUserAdminException("Group ID is missing!");
		
		IMAdminLogger logger = new IMAdminLogger(session.regID,sID,true);
		logger.setOldState();
		changes.remove("ID");

		String sNote = changes.getProperty("Note");
		changes.remove("Note");
		
		String sql = "";
		String sqlColumns = "";
		String sqlInsertValues = "";
		List<String> sqlValues = new Vector<String>();
		String sRights = null;	// the new rights, when they change
		// Create always adds ID and VERSION, so sqlColumns is non-empty only on create and sql
		// only on edit.
		if ( bCreate ) {
			// Only letters, digits, space, dot and underscore are accepted. Spaces are then stored
			// as underscores, e.g. "lab team" becomes "lab_team", and uniqueness is checked on
			// that form.
			if (!Helper.containsOnly(sID, "0..9a..zA..Z _.")) {
				throw new IMUserAdminException("The ID may contain only letters, numbers, spaces, dots(\".\"), and underscore(\"_\").");
			}
			sID=sID.replace(' ','_');

			if ( existUser(sID,IMEnvBase.getEnv("GROUPSTBL")) )
				throw new IMUserAdminException("Make sure that the ID is unique.");

			sqlColumns += ",ID,VERSION";
			sqlInsertValues += ",?,0";
			sqlValues.add(sID);
		}
		// collect the columns to save
		Enumeration en = changes.keys();
		String colValue;
		while ( en.hasMoreElements() ) {
			String colID=(String)en.nextElement();
			DEBUG("Processing: "+colID);
			String dbName = null;
			String vr_t = null;
			String sqlt = "SELECT UINAME, DBNAME, VR from Dcfields where DBNAME=?";
			try {
				PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlt);
				ps.setString(1, colID);
				ResultSet rset = ps.executeQuery();
				if (rset.next() ) {
					dbName = rset.getString("DBNAME");
					vr_t = rset.getString("VR");
				}
				rset.close();
			}
			catch (Throwable t) {
				DEBUG(Helper.throwable2String(t));
				continue;
			}
			colValue=changes.getProperty(colID);
/* if the session user has neither '@' nor 'X' rights:
   an '@' already held by the group persists on edit, otherwise '@' is removed
*/
			if ("RIGHTS".equals(colID)) {
				if  ( (session.regRights.indexOf("@") == -1) && (session.regRights.indexOf("X") == -1) ) {
					// Same '@' rule as for users: without '@' or 'X' the session user can only
					// keep an '@' the group already has on edit, never add one.
					if  ( (!bCreate) && (getRightsForGroup(sID).indexOf("@") != -1) ) {	// group has '@'
						if  (colValue.indexOf("@") == -1)
							colValue = colValue + "@";
					}
					else
						colValue = Helper.replace(colValue,"@","");
				}
				sRights = colValue;
			}

			sqlValues.add(colValue);
			if ( bCreate ) {
				sqlColumns += "," + dbName;
				sqlInsertValues += ",?";
			} else {
				sql+="," + dbName + "=?";
			}
		}

		// write the changes to the groups table
		if ( ! "".equals(sql) ) {
			// Every update bumps VERSION as a concurrency counter; inserts start it at 0.
			sql += ",VERSION=VERSION+1";	// post concurrency counter ++
			sql=sql.substring(1);
			try {
				String s = "update " + IMEnvBase.getEnv("GROUPSTBL") + " set " + sql + " where ID=?";
				PreparedStatement ps = IMEnv.getDB().prepareStatement(s);
				int n = bindValues(ps, sqlValues);
				ps.setString(n + 1, sID);
				ps.executeUpdate();

				// update the rights of all group members using group rights
				if (sRights != null) {
				// Members whose rights start with 'g' inherit the group's rights, so they are
				// rewritten to "g" + the new rights. Members with their own rights are left alone.
				s = "UPDATE " + IMEnvBase.getEnv("ACCESSTBL") + " SET RIGHTS = ? WHERE AGROUP=? AND RIGHTS LIKE 'g%'";
				ps = IMEnv.getDB().prepareStatement(s);
				ps.setString(1, "g" + sRights);
				ps.setString(2, sID);
				ps.executeUpdate();
				}
			}
			catch ( Throwable e) {
				throw new IMUserAdminException("An error occured while saving group data.");
			}
		}
		else if ( ! "".equals(sqlColumns) ) {
			try	{
				sqlColumns=sqlColumns.substring(1);
				sqlInsertValues = sqlInsertValues.substring(1);
				String s="insert into " + IMEnvBase.getEnv("GROUPSTBL") + " ("+sqlColumns+") VALUES ("+sqlInsertValues+")";
				PreparedStatement ps = IMEnv.getDB().prepareStatement(s);
				bindValues(ps, sqlValues);
				ps.executeUpdate();
				// The group's data directory is named "#" + ID, matching the folder owner used in
				// deleteGroup.
				Helper.runCommand(new String[] { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh", "create", "-u" ,"#" + sID }, null );
			}
			catch ( Throwable e) {
				throw new IMUserAdminException("An error occured while saving the group data. \n" + Helper.throwable2String(e));
			}			
		}

		if (sNote != null)
			try	{
				// The note needs the "#" + ID directory, which is created on demand when missing.
				if (! (new File(IMEnvBase.getEnv("USERS_DATA") + "/#" + sID)).isDirectory())
					Helper.runCommand( new String[] { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh", "create", "-u" ,"#" + sID }, null );
				Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/#" + sID + "/groupnote.txt", sNote);
			}
			catch (Throwable t) {
				throw new IMUserAdminException("Writing group note failed");
			}	
		proliferateGroup(sID,false);
		logger.setNewState();
		logger.writeLog();
	}
	
	/**
	 * process add (create) user or edit user.
	 */
	public static void changeUser( IMSession session, Properties changes, boolean bCreate, String sTempUser ) throws IMUserAdminException, SQLException, NoSuchAlgorithmException {
		// check
		String sID = changes.getProperty("ID");
		if ( (sID == null) || (sID.equals("") ) ) throw new IMUserAdminException("User ID is missing!");
		changes.remove("ID");

		IMAdminLogger logger = new IMAdminLogger(session.regID,sID);
		// Old state is captured before any change, so the log shows the difference.
		logger.setOldState();

		// complete field "rights" or field "group" from the stored user if only one of them is changed
		if (! bCreate) {
			// On edit, if only one of RIGHTS and AGROUP is submitted, the other is filled from the
			// stored row. This lets the RIGHTS handling below look up the right group and write
			// both columns consistently.
			String sRightProperty = changes.getProperty("RIGHTS");
			String sGrpProperty = changes.getProperty("AGROUP");
			if (sRightProperty != null && sGrpProperty == null) {
				PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
				ps.setString(1, sID);
				ResultSet rset = ps.executeQuery();
				if (rset.next()) {
					changes.setProperty("AGROUP",rset.getString("AGROUP"));
				}
				rset.close();
			}
			else {
				if (sGrpProperty != null && sRightProperty == null) {
					PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
					ps.setString(1, sID);
					ResultSet rset = ps.executeQuery();
					if (rset.next()) {
						changes.setProperty("RIGHTS",IMTypeur.applyForcedRights(rset.getString("RIGHTS")));
					}
					rset.close();
				}
			}
		}

		String sNote = changes.getProperty("Note");
		changes.remove("Note");
		String sPasswd = changes.getProperty("PASSWD");
		changes.remove("PASSWD");

		String sql = "";
		String sqlColumns = "";
		String sqlInsertValues = "";
		List<String> sqlValues = new Vector<String>();
		// Stays false unless a user is being created.
		boolean bNeedPassword = false;	// bCreate must be true!

		if ( bCreate ) {
			checkNewUserLicense(session);	// refuse on excess of licensed user numbers
			if (!Helper.containsOnly(sID, "0..9a..zA..Z _.")) {
				throw new IMUserAdminException("The ID may contain only letters, numbers, spaces, dots(\".\"), and underscore(\"_\").");
			}
			sID=sID.replace(' ','_');

			if ( existUser(sID,IMEnvBase.getEnv("ACCESSTBL")) )
				throw new IMUserAdminException("Make sure that the ID is unique.");

			// Same target chain as saveUser, but taken from the collected changes. A password is
			// mandatory only when the effective target is EP.
			String usat = changes.getProperty("USRAUTHTARGET", AUTH_GRP);
			if (AUTH_GRP.equals(usat)) {
				String g = changes.getProperty("AGROUP");
				try {
					usat = getGroupAuthTarget(g);
				} catch (Exception e) {
					throw new RuntimeException("Getting auth target for group " + g + " failed: " + Helper.toString(e));
				}
			}

			if (AUTH_SYS.equals(usat)) usat = getSysAuthTarget();
			bNeedPassword = AUTH_EP.equals(usat);

			if ((sPasswd == null || "".equals(sPasswd)) && bNeedPassword)
					throw new IMUserAdminException("Authorization failure. Please, enter a password.");

			// RIGHTS always gets a value on create, so the loop below processes and inserts it.
			if (changes.getProperty("RIGHTS") == null)
					changes.setProperty("RIGHTS","");
			
			if ( changes.getProperty("AGROUP") == null )	// group missing
				throw new IMUserAdminException("No user group was provided");

			// without a password the PASSWD column is left out
			if ( sPasswd == null) {
				sqlColumns += ",ID,FLAG,VERSION";
				sqlInsertValues += ",?,'U',0";
				sqlValues.add(sID);
			}
			else {
				sqlColumns += ",ID,PASSWD,FLAG,VERSION";
				sqlInsertValues += ",?,?,'U',0";
				sqlValues.add(sID);
				sqlValues.add(Helper.encodePwd(sPasswd));
			}
		}
		else {
			// On edit an empty password keeps the stored one; only a non-empty value is encoded
			// and written.
			if ( sPasswd != null ) {
				if ( sPasswd.length() > 0 ) {
					sql += ",PASSWD=?";
					sqlValues.add(Helper.encodePwd(sPasswd));
				}
			}
		}
		
		Enumeration en = changes.keys();
		String colID, colValue;
		while ( en.hasMoreElements() ) {
			colID=(String)en.nextElement();
			DEBUG("processing "+colID);
			String dbName = null;
			String vr_t = null;
			String sqlt="SELECT UINAME,DBNAME,VR from Dcfields where DBNAME=?";
			try	{
				PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlt);
				ps.setString(1, colID);
				ResultSet rset=ps.executeQuery();
				if (rset.next() ) {
					dbName = rset.getString("DBNAME");
					vr_t = rset.getString("VR");
				}
				rset.close();
			}
			catch (Throwable t) {
				DEBUG(Helper.throwable2String(t));
				continue;
			}
			colValue=changes.getProperty(colID);

			if ("RIGHTS".equals(colID)) {
				// Any 'g' in the submitted rights makes the user inherit the group's rights,
				// stored as "g" + group rights, e.g. group "AB" gives "gAB". If the group row or
				// its RIGHTS is missing, the submitted value stays.
				if (colValue.indexOf("g") != -1) {	// group rights
					PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("GROUPSTBL") + " WHERE ID=?");
					ps.setString(1, changes.getProperty("AGROUP"));
					ResultSet rset = ps.executeQuery();
					if  ( (rset.next()) && (rset.getString("RIGHTS") != null) )
						colValue = "g"+IMTypeur.applyForcedRights(rset.getString("RIGHTS"));
				}
				else {
					// A session user holding neither '@' nor 'X' cannot grant '@'. On edit an '@'
					// the user already has is kept; on create, or if absent, '@' is stripped.
					if  ( (session.regRights.indexOf("@") == -1) && (session.regRights.indexOf("X") == -1) ) {
						if ( (!bCreate) && (getRightsForUser(sID).indexOf("@") != -1) ) {	// user has '@'
							if  (colValue.indexOf("@") == -1)
								colValue = colValue + "@";
						}
						else
							colValue = Helper.replace(colValue,"@","");
					}
				}
			}

			sqlValues.add(colValue);
			if ( bCreate ) {
				sqlColumns += "," + dbName;
				sqlInsertValues += ",?";
			} else {
				sql+="," + dbName + "=?";
			}
		}
// now save the user to DB
		if ( ! "".equals(sql) ) {
			sql += ",VERSION=VERSION+1";	// post concurrency counter ++
			sql=sql.substring(1);
			try {
				String s="update " + IMEnvBase.getEnv("ACCESSTBL") + " set " + sql + " where ID=?";
				PreparedStatement ps = IMEnv.getDB().prepareStatement(s);
				// Values are bound in the order the columns were appended; the ID for the WHERE
				// clause follows at n+1.
				int n = bindValues(ps, sqlValues);
				ps.setString(n + 1, sID);
				ps.executeUpdate();
			} catch (Throwable e) {
				throw new IMUserAdminException("An error occured while saving user data.");
			}
		}
		else if ( ! "".equals(sqlColumns) ) {
			try	{
				sqlColumns=sqlColumns.substring(1);
				sqlInsertValues = sqlInsertValues.substring(1);
				String s="insert into " + IMEnvBase.getEnv("ACCESSTBL") + " ("+sqlColumns+") VALUES ("+sqlInsertValues+")";
				PreparedStatement ps = IMEnv.getDB().prepareStatement(s);
				bindValues(ps, sqlValues);
				ps.executeUpdate();
				String[] args = null;
				// A template user's data directory is imported, then its profile blocks marked
				// UserSpecific are dropped. List references naming the template user in the copied
				// filters are rewritten to point at the new user.
				if  (sTempUser != null) {	// import the data of a template user
					String srcUserDir = IMEnvBase.getEnv("USERS_DATA") + "/" + sTempUser;
					args = new String[] { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh", "import", "-c", "-u", sID, "-d", srcUserDir };
					Helper.runCommand(args, null );
					// drop user specific profile blocks and point list references to the new user
					ViewerProfileManager vpm = new ViewerProfileManager(sID);
					if (vpm.loadProfile()) {
						vpm.removeBlocks(new String[]{"UserSpecific"});
						vpm.writeProfile();
					}
					File dir = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + sID + "/filters");
					File files[] = dir.listFiles(new FilterNames(".rec", 2));
					if (files != null) {
						for (File f : files) {
							String listName = f.getAbsolutePath();
							updateUserInList(listName,sTempUser,sID);
						}
					}
				}
				else {
					args = new String[] { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh", "create", "-u", sID };
					Helper.runCommand(args, null );
				}
			}
			catch ( Throwable e) {
				throw new IMUserAdminException("An error occured while saving user data. "+Helper.throwable2String(e));
			}			
		}

		// The note is written after the user's directory was created by the script above.
		if (sNote != null) {
			try	{
				Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + sID + "/note.txt", sNote);
			}
			catch (Throwable t) {
				throw new IMUserAdminException("Writing user note failed");
			}
		}
		proliferateUser(sID,false);
		logger.setNewState();
		logger.writeLog();
	}
	
	/**
	 * get the rights for a given group.
	 */
	public static String getRightsForGroup(String sGroupID ) throws SQLException {
		String sql = "select RIGHTS from " + IMEnvBase.getEnv("GROUPSTBL") + " where ID=?";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql );
		stmt.setString(1, sGroupID);
		ResultSet rs = stmt.executeQuery();
		// null when the ID has no row.
		if ( rs.first() ) return IMTypeur.applyForcedRights( rs.getString("RIGHTS") );
		return null;
	}

	/**
	 * get the rights for a given user.
	 */
	public static String getRightsForUser(String sUserID ) throws SQLException {
		String sql = "select RIGHTS from "+IMEnvBase.getEnv("ACCESSTBL")+" where ID=?";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql );
		stmt.setString(1, sUserID);
		ResultSet rs = stmt.executeQuery();
		if ( rs.first() ) return IMTypeur.applyForcedRights( rs.getString("RIGHTS") );
		return null;
	}
	/**
	 * check if the user has one right of a given BODRights value.
	 * @param sUserID	the user ID
	 * @param sARight BODRights Value
	 */
	public static boolean hasRightForUser( String sUserID, String sARight ) throws SQLException {
		// check
			String sUserRights = getRightsForUser( sUserID );
			// True if the user holds any one of the given characters. Example: "AB" against stored
			// "xB" is true.
			if ( (sARight == null) || (sARight.length()==0) || (sUserRights == null) ) return false;
		// execute
			for ( int i=0;i<sARight.length();i++ ) if ( -1 != sUserRights.indexOf(sARight.charAt(i)) ) return true;
			return false;
	}

	/**
	 * proliferate user date to remote servers.
	 * @param	sID		the user ID to proliferate
	 * @param	bDelete	true == delete user on remote servers
	 */
	public static void proliferateUser( String sID, boolean bDelete ) throws IMUserAdminException {
		try {
			// The argument array has exactly 3 slots, or 4 with the delete flag, and the child
			// gets only HOME in its environment.
			String args[] = new String[3+(bDelete ? 1 : 0)];
			String env[] = new String[1];
			int i=0;
			args[i++] = IMEnvBase.getEnv("IMADMIN_HOME") + "/proliferateuser.sh";
			args[i++] = "-u";
			args[i++] = sID;
			if ( bDelete ) args[i++] = "-d";
			env[0] = "HOME="+IMEnvBase.getEnv("HOME");
			RunCommandResult rcResult=Helper.runCommandEx( args, env);
			// A non-zero exit is reported with the command result in the message.
			if  (rcResult.getExitCode() != 0) {
				throw new Throwable(Helper.toString(rcResult));
			}
		}
		catch ( Throwable th ) {
			throw new IMUserAdminException("An error occured while proliferating user data: " + th.getMessage());
		}
	}

	/**
	 * proliferate group date to remote servers.
	 * @param	sID		the group ID to proliferate
	 * @param	bDelete	true == delete group on remote servers
	 */
	public static void proliferateGroup( String sID, boolean bDelete ) throws IMUserAdminException {
		try {
			String args[] = new String[3+(bDelete ? 1 : 0)];
			String env[] = new String[1];
			int i=0;
			args[i++] = IMEnvBase.getEnv("IMADMIN_HOME") + "/proliferategroup.sh";
			args[i++] = "-g";
			args[i++] = sID;
			if ( bDelete ) args[i++] = "-d";
			env[0] = "HOME="+IMEnvBase.getEnv("HOME");
			RunCommandResult rc = Helper.runCommandEx(args,env);
			if ( rc.getExitCode() != 0 )
				throw new Throwable();
		}
		catch ( Throwable th ) {
			throw new IMUserAdminException("An error occured while proliferating group data.");
		}
	}

	/**
	 * proliferate database row to remote servers.
	 * @param	tableName		-t the dabase table name to proliferate (e.g. StudyWorkList)
	 * @param	sIDName			-i the id column name to proliferate (e.g. AccessionNumber)
	 * @param	sIDValue		-v the id value to proliferate (e.g. 123456789012)
	 * @param	bDelete	true == delete row on remote servers
	 */
	public static void proliferateDatabaseRow( String tableName, String sIDName, String sIDValue, boolean bDelete ) throws IMUserAdminException {
		try {
			// Seven slots for the script and three option pairs, plus one for the delete flag.
			String args[] = new String[7+(bDelete ? 1 : 0)];
			String env[] = new String[1];
			int argCounter=0;
			args[argCounter++] = IMEnvBase.getEnv("IMADMIN_HOME") + "/proliferatedb.sh";
			args[argCounter++] = "-t";
			args[argCounter++] = tableName;
			args[argCounter++] = "-i";
			args[argCounter++] = sIDName;
			args[argCounter++] = "-v";
			args[argCounter++] = sIDValue;
			if ( bDelete ) args[argCounter++] = "-d";
			env[0] = "HOME="+IMEnvBase.getEnv("HOME");
			Helper.DEBUG( "proliferate command:" + Helper.toString(args) );
			RunCommandResult rcResult=Helper.runCommandEx( args, env);
			if  (rcResult.getExitCode() != 0) {
				throw new Throwable(Helper.toString(rcResult));
			}
		}
		catch ( Throwable th ) {
			throw new IMUserAdminException("An error occured while proliferating database row [table:" + tableName + ", IDname:" + sIDName + ", IDvalue:" + sIDValue + "] :" + th.getMessage());
		}
	}
	
	/**
	 * delete an existing group from the database.
	 * @param	sGroup		the Name of the group
	 */
	public static boolean deleteGroup(IMSession session, String sGroup) throws SQLException, IMUserAdminException {
		// check
		String sql = "SELECT ID FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE AGROUP=?";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql );
		stmt.setString(1, sGroup);
		ResultSet rs = stmt.executeQuery();
		// A group with any member cannot be deleted.
		if ( rs.next() )
			throw new IMUserAdminException( "You cannot delete a group while it has any members!" );
		boolean bDelete = false;

		List list = FolderToolbox.getFolders("#" + sGroup);
		int iterator = 0;
		// The index only advances after a successful delete. The first failure ends the whole
		// operation with false, and folders already removed stay removed.
		while( iterator < list.size()) {
			String name = (String)list.get(iterator);
			try {
				FolderToolbox.deleteFolder(session,name,"#" + sGroup);
				iterator++;
			}
			catch (SQLException sqle) {
				m_logger.syslog( 3, "ERROR: removing folder \"" + name + "\" failed due to SQLException: " + sqle.getMessage());
				IMTypegr.fillGroups();
				return false;
			}
		}
// now delete the group
		try {
			String args[] = new String[3];
			String env[] = new String[1];
			int i=0;
			args[i++]= IMEnvBase.getEnv("IMADMIN_HOME")+"/deletegroup.sh";
			args[i++]= "-g";
			args[i++]= sGroup;
			env[0] = "HOME="+IMEnvBase.getEnv("HOME");
			// Only exit code 0 counts as deleted; the deletion is logged only then.
			bDelete = 0 == Helper.runCommandEx( args, env).getExitCode();
		}
		catch ( Throwable th ) {
			bDelete = false;
		}
		if ( bDelete ) IMAdminLogger.logDeletion(session,sGroup,true);
		IMTypegr.fillGroups();
		// Cached actions are invalidated whether or not the delete succeeded.
		ActionCache.invalidate();
		return bDelete;
	}

	/**
	 * delete an existing user from the database.
	 * @param	sUser			the Login ID of the user
	 */
	public static boolean deleteUser(IMSession session, String sUser) throws SQLException {
		boolean bDelete = false;
		
		List list = FolderToolbox.getFolders(sUser);
		int iterator = 0;
		// Same folder loop as deleteGroup: stop at the first failure, and leave earlier removals
		// in place.
		while( iterator < list.size() ) {
			String name = (String)list.get(iterator);
			try {
				FolderToolbox.deleteFolder(session,name,sUser);
				iterator++;
			}
			catch (SQLException sqle) {
				m_logger.syslog( 3, "ERROR: removing folder \"" + name + "\" failed due to SQLException: " + sqle.getMessage());
				return false;
			}
		}

// now delete the user
		try {
			String args[] = new String[3];
			String env[] = new String[1];
			int i=0;
			args[i++]= IMEnvBase.getEnv("IMADMIN_HOME")+"/deleteuser.sh";
			args[i++]= "-u";
			args[i++]= sUser;
			env[0] = "HOME=" + IMEnvBase.getEnv("HOME");
			bDelete = 0 == Helper.runCommandEx( args, env ).getExitCode();
		}
		catch ( Throwable th ) {
			bDelete = false;
		}

		if ( bDelete ) IMAdminLogger.logDeletion(session,sUser,false);
		ActionCache.invalidate();
		return bDelete;
	}
	
	/**
	 * check if current user has the right to create groups.
	 */
	public static boolean bAdminRight( IMSession session ) {
		return ( -1 != session.regRights.indexOf("A") );
	}
	
	/**
	 * replace a user name reference by some other user name reference in a list reference.
	 * <p>any list reference is composed as "user/list".
	 * a reference matching "oldUser/" is substituted by its prefix replaced with parameter "newUser".
	 *
	 * @param	listReference	a list reference "oldUser/list"
	 * @param	oldUser			a user name
	 * @param	newUser			the user name to be substituted for parameter "oldUser"
	 * @return	a list reference composed as parameter newUser + "/list"
	 * 			if parameter listReference is composed matching "oldUser" + "/list",
	 * 			otherwise listReference unchanged
	 */
	static String replaceUserInListReference(String listReference, String oldUser, String newUser) {
		String oldUserPrefix = oldUser + "/";
		// The slash is part of the match, so "alicex/urgent" is not taken for user "alice".
		// "alice/urgent" with new user "bob" becomes "bob/urgent".
		if (! listReference.startsWith(oldUserPrefix)) return listReference;
		return newUser + "/" + listReference.substring(oldUserPrefix.length());
	}

	/**
	 * replace a user name reference by some other user name reference in a list reference array.
	 * <p>any list reference is composed as "user/list".
	 * a reference matching "oldUser/" is substituted by its prefix replaced with parameter "newUser".
	 *
	 * @param	listReferences	list references "oldUser/list"
	 * @param	oldUser			a user name
	 * @param	newUser			the user name to be substituted for parameter "oldUser"
	 * @return	an array of list references
	 * 			each being filtered by replaceUserInListReference
	 */
	static String[] replaceUserInListReferences(String[] listReferences, String oldUser, String newUser) {
		String[] values = new String[listReferences.length];
		for (int i = 0; i < listReferences.length; ++i)
			values[i] = replaceUserInListReference(listReferences[i],oldUser,newUser);
		return values;
	}

	/**
	 * replace a user name reference by some other user name reference.
	 * @param	listName 		full name of a user list
	 * @param	oldUser			a user name
	 * @param	newUser			the user name to be substituted for parameter "oldUser"
	 * @return	true
	 */
	public static boolean updateUserInList(String listName, String oldUser, String newUser) {
		String[] entries;
		entries = IMProperties.readValuesFromFile(listName, "cCompoundLists");
		// Both compound and container references are rewritten; a key absent from the file is left
		// untouched.
		if (entries != null && entries.length > 0)
			IMProperties.setValuesInFile(listName, "cCompoundLists", replaceUserInListReferences(entries,oldUser,newUser));
		entries = IMProperties.readValuesFromFile(listName, "cContainerLists");
		if (entries != null && entries.length > 0)
			IMProperties.setValuesInFile(listName, "cContainerLists", replaceUserInListReferences(entries,oldUser,newUser));
		// Always returns true.
		return true;
	}

	/**
	 * copy user worklist filters, adjust contained compound list references to user scope.
	 * NO check if session user is authorized to do that.
	 *
	 * @param lists				an array of list names to be copied
	 * @param sourceUser		name of the user owning the lists
	 * @param targetUsers		an array of users to copy the lists to
	 * @return	a list of errors as text lines
	 *
	 * @see updateUserInList
	 */
	public static List<String> copyLists(IMSession session,
										 String[] lists,
										 String sourceUser,
										 String[] targetUsers
						   				 ) {
		List<String> errorLog = new Vector<String>();
		if (lists == null) return errorLog;

		Set<String> listSet = new HashSet<String>();
		listSet.addAll(Arrays.asList(lists));
		// check if every compound list referenced is selected for copy, too
		for (String list : lists) {
			String compoundLists[] = IMProperties.readValuesFromFile(IMEnvBase.getEnv("USERS_DATA") + "/" + sourceUser + "/filters/" + list + ".rec","cCompoundLists");
			if (compoundLists == null || compoundLists.length <= 0) continue;
			int iList = 0;
			while (iList < compoundLists.length) {
				String listReference = compoundLists[iList];
				// Only the part after the first '/' is compared, ignoring the owning user. A
				// reference without '/' is compared whole, since indexOf gives -1.
				int p0 = listReference.indexOf('/');
				String reference = listReference.substring(p0 + 1);
				if (listSet.contains(reference)) {
					++iList;
				} else {
					// A list whose compound references are not all selected is dropped from the
					// whole copy, with one error per list.
					listSet.remove(list);
					errorLog.add("Failed to copy " + sourceUser + "/" + list + ": compound list " + reference + " not selected.");
					break;
				}
			}
		}
		if (listSet.size() == 0) return errorLog;

		// copy to each target user
		for (String targetUser : targetUsers) {
			File userDir = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + targetUser);
			// A missing target directory is created through the user script, except for an empty
			// target name.
			if (! userDir.exists() && ! targetUser.isEmpty())
				Helper.runCommand( new String[] { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh", "create", "-u" ,targetUser }, null );
			File filterDir = new File(userDir,"filters");
			filterDir.mkdirs();

			// collect target lists to be created
			// do not select lists already present on targetUser
			Set<String> employedListSet = new HashSet<String>();
			employedListSet.addAll(listSet);	// allow test on containment of list name
			for (String list : listSet) {
				String targetList = IMEnvBase.getEnv("USERS_DATA") + "/" + targetUser + "/filters/" + list + ".rec";
				if ((new File(targetList)).exists()) {
					errorLog.add("Failed to create " + targetUser + "/" + list + ": list already exists.");
					employedListSet.remove(list);
				}
			}

			// collect compound lists to be created as containers
			Set<String> doerListSet = new HashSet<String>();
			Set<String> compoundListSet = new HashSet<String>();
			for (String list : employedListSet) {
				String compoundLists[] = IMProperties.readValuesFromFile(IMEnvBase.getEnv("USERS_DATA") + "/" + sourceUser + "/filters/" + list + ".rec","cCompoundLists");
				if (compoundLists == null || compoundLists.length == 0) {
					doerListSet.add(list);
				} else {
					// test for referenced lists - compound lists used for constraints - and only copy if source list(s) contained, too
					boolean bDoCopy = true;
					for (String listReference : compoundLists) {
						int p0 = listReference.indexOf('/');
						String reference = listReference.substring(p0 + 1);
						if (! employedListSet.contains(reference)) {
							bDoCopy = false;
							errorLog.add("Failed to copy " + sourceUser + "/" + list + " to user " + targetUser + ": compound list " + reference + " not copied.");
							break;
						}
					}
					if (bDoCopy) {
						compoundListSet.add(list);
						doerListSet.add(list);
					}
				}
			}

			// copy files
			for (String list : doerListSet) {
				String sourceList = IMEnvBase.getEnv("USERS_DATA") + "/" + sourceUser + "/filters/" + list + ".rec";
				String targetList = IMEnvBase.getEnv("USERS_DATA") + "/" + targetUser + "/filters/" + list + ".rec";
				if ((new File(targetList)).exists()) {
					errorLog.add("Failed to create " + targetUser + "/" + list + ": list already exists.");
					continue;
				}

				//~ copy from sourceList to targetList
				String runCommandResult = Helper.runCommand( new String[] { "cp", "-f", sourceList, targetList } );
				// Any output from cp is treated as failure, and the list is skipped without
				// proliferation or logging.
				if (runCommandResult != null && ! runCommandResult.equals("")) {
					errorLog.add("Failed copy " + sourceList + " to " + targetList + ".\nrunCommand result: " + runCommandResult);
					continue;
				}

				//~ change user reference in any compound list reference
				String compoundList[] = IMProperties.readValuesFromFile(targetList,"cCompoundLists");
				// adjust user reference
				if (compoundList != null && compoundList.length > 0)
					IMProperties.setValuesInFile(targetList,"cCompoundLists",replaceUserInListReferences(compoundList,sourceUser,targetUser));

				//~ check all container list references and replace matching sources by targets
				String containerLists[] = IMProperties.readValuesFromFile(targetList,"cContainerLists");
				if (containerLists != null && containerLists.length > 0) {
					List<String> cContainerLists = new Vector<String>();
					for (String listReference : containerLists) {
						int p0 = listReference.indexOf('/');
						String reference = listReference.substring(p0 + 1);
						// Container references are kept only if they name a compound list copied
						// in this round, rewritten to the target user. If none remain, the key is
						// removed.
						if (compoundListSet.contains(reference))
							cContainerLists.add(targetUser + "/" + reference);
					}
					if (cContainerLists.size() > 0) {
						IMProperties.setValuesInFile(targetList,"cContainerLists",cContainerLists.toArray(new String[0]));
					} else {
						IMProperties.removeValueFromFile(targetList,"cContainerLists");
					}
				}

				DotcomToolbox.proliferateFile( targetList );
				IMAdminLogger.logCopyAction(session,new String[] { targetUser },"WORKLISTFILTER",list + ".rec",sourceUser,null);
			}
		}

		return errorLog;
	}

	/**
	 * return the acknowledge status of a user to an entity.
	 *
	 * @param	sUserId 		the (group's or) user's id to access in IMEnvBase.getEnv("ACCESSTBL")
	 * @param	sAckKey			the UI name of the db field
	 * @return	true  - acknowledged, or no such user
	 * @return	false - not acknowledged
	 * @throws SQLException
	 *
	 * @see IMBaseFieldManager.staticGetDbName
	 */
	public static boolean isAcknowledged(String sUserId, String sAckKey)
			throws SQLException
	{
		// The column is found by mapping the UI name to its db name.
		String sql = "SELECT " +IMBaseFieldManager.staticGetDbName(sAckKey) + " FROM " +IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement( sql );
		stmt.setString(1, sUserId);
		ResultSet rs = stmt.executeQuery();
		boolean bHasResult = false;
		while (rs.next() ) {
			bHasResult = true;
			if ("yes".equals(rs.getString(1)))
				return true;
		}
		// A user with no row counts as acknowledged; otherwise only the value "yes" does.
		return ! bHasResult;
	}

	/**
	 * set the acknowledge status of a user to an entity.
	 *
	 * @param	sUserId 		the (group's or) user's id to access in IMEnvBase.getEnv("ACCESSTBL")
	 * @param	sAckKey			the UI name of the db field
	 * @throws IMUserAdminException as proliferateUser may do
	 * @throws SQLException
	 *
	 * @see IMBaseFieldManager.staticGetDbName
	 */
	public static void setAcknowledged(String sUserId, String sAckKey)
			throws SQLException, IMUserAdminException
	{
		// Bumps VERSION like every other write to the access table, then proliferates the user.
		String sql="UPDATE "+IMEnvBase.getEnv("ACCESSTBL")
						+" SET "+IMBaseFieldManager.staticGetDbName(sAckKey)+" = 'yes',VERSION=VERSION+1"
						+" WHERE ID=?";
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
		stmt.setString(1, sUserId);
		stmt.executeUpdate();
		proliferateUser( sUserId, false );
	}

	/**
	 * Retrieve the system's authentication target.
	 *
	 * @return The system's authentication target
	 */
    public static final String getSysAuthTarget() {
        // EP applies when auth.conf has no system target.
        return IMEnv.getConfigProperty(AUTH_CONF, SYS_AUTH_TARGET, AUTH_EP);
    }

    /**
     * Set the system's authentication target.
     *
     * @param auth_target The authentication target
     */
    public static final void setSysAuthTarget(String auth_target) {

        IMProperties.setValueInFile(AUTH_CONF, SYS_AUTH_TARGET, auth_target);
        // The changed file is proliferated so remote servers resolve the same system target.
        DotcomToolbox.proliferateFile(AUTH_CONF);
    }

    /**
     * Get authentication target from result set.
     *
     * @param rs The result set
     * @param rs_is_group <code>true</code> if the result set is from the Groups table
     *
     * @return The authentication target
     */
    private static String getAuthTarget(ResultSet rs, boolean rs_is_group) throws SQLException {

        List<String> auth_targets = getAuthTargets(rs, rs_is_group);

        // The last entry of the chain is the target that actually applies.
        return auth_targets.get(auth_targets.size() - 1);
    }

    /**
     * Get authentication targets from result set.
     *
     * @param rs The result set
     * @param rs_is_group <code>true</code> if the result set is from the Groups table
     *
     * @return The authentication targets
     */
    private static List<String> getAuthTargets(ResultSet rs, boolean rs_is_group) throws SQLException {

        // Builds the resolution chain from most specific to least, so the last element is always
        // the effective target. Example: user "GROUP", group column empty (read as SYSTEM), system
        // setting "EP" gives ["GROUP", "SYSTEM", "EP"]. A user with "EP" gives just ["EP"]. The
        // list is never empty.
        List<String> auth_targets = new Vector<String>();
        String auth_target = AUTH_GRP;

        if (! rs_is_group) {

            // user's auth target
            auth_target = rs.getString("USRAUTHTARGET");
            if (auth_target == null || auth_target.length() == 0) auth_target = AUTH_GRP;
            auth_targets.add(auth_target);
        }

        // For a group row this is always entered, because auth_target starts as GROUP.
        if (AUTH_GRP.equals(auth_target)) {

            // user's group auth target
            auth_target = rs.getString("GRPAUTHTARGET");
            if (auth_target == null || auth_target.length() == 0) auth_target = AUTH_SYS;
            auth_targets.add(auth_target);
        }

        // Only the system step reads auth.conf. A group or user naming a concrete target stops the
        // chain before this.
        if (AUTH_SYS.equals(auth_target)) auth_targets.add(getSysAuthTarget());

        return auth_targets;
    }

    /**
     * Get authentication targets for non-static user.
     *
     * @param id The user id
     *
     * @return The authentication targets
     */
    public static List<String> getAuthTargets(String id) throws SQLException, IMException {

        // A leading "#" marks a group ID. Example: "#lab" resolves the group "lab".
        if (id.startsWith("#")) return getGroupAuthTargets(id.substring(1));

        ResultSet rs = null;

        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM Access join Groups on Access.AGROUP=Groups.ID WHERE Access.ID=?");
            ps.setString(1, id);
            rs = ps.executeQuery();
            if (! rs.next()) throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_USER_ID_EXIST"));
            return getAuthTargets(rs, false);
        }
        finally {
            // rs may still be null here if the query failed; the catch absorbs that.
            try { rs.close(); } catch (Throwable t) {};
        }
    }

    /**
     * Get authentication target for non-static user.
     *
     * @param id The user id
     *
     * @return The authentication target
     */
    public static String getAuthTarget(String id) throws SQLException, IMException {

        List<String> auth_targets = getAuthTargets(id);

        return auth_targets.get(auth_targets.size() - 1);
    }

    /**
     * Get authentication target for a group.
     *
     * @param group The group id
     *
     * @return The authentication target
     */
    public static String getGroupAuthTarget(String group) throws SQLException, IMException {

        List<String> auth_targets = getGroupAuthTargets(group);

        return auth_targets.get(auth_targets.size() - 1);
    }

    /**
     * Get authentication targets for a group.
     *
     * @param group The group id
     *
     * @return The authentication targets
     */
    public static List<String> getGroupAuthTargets(String group) throws SQLException, IMException {

        ResultSet rs = null;

        try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM Groups WHERE ID=?");
            ps.setString(1, group);
            rs = ps.executeQuery();
            if (! rs.next()) throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_USER_ID_EXIST"));
            return getAuthTargets(rs, true);
        }
        finally {
            try { rs.close(); } catch (Throwable t) {};
        }
    }

    /**
     * Verify user password and restriction.
     *
     * @param session Our IMSession object
     * @param userid The user id
     * @param password The password
     * @return true if user auth target is outside MelleVex
     * @throws IMException If failed
     * @throws SQLException
     */
    public static boolean verifyPasswordAndRestriction( IMSession session, String userid, String password ) throws IMException, SQLException, NoSuchAlgorithmException {

        boolean bStatic = IMSession.isStatic(userid);
        String pw = null;
        ResultSet rs = null;
        boolean bByAuthTarget = false;
        String auth_target = null;

        if (! bStatic) {
            try {
                PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM Access join Groups on Access.AGROUP=Groups.ID WHERE Access.ID=?");
                ps.setString(1, userid);
                rs = ps.executeQuery();
                if (! rs.next()) throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_USER_ID_EXIST"));
                auth_target = getAuthTarget(rs, false);
                // Any target other than EP means the password lives outside the local table, so
                // PASSWD is read only for EP users.
                bByAuthTarget = ! AUTH_EP.equals(auth_target);
                if (! bByAuthTarget) pw = rs.getString("PASSWD");
                // The server restriction is enforced before any password comparison, so a
                // restricted user is refused even with a correct password.
                if (! session.isUserLegalOnThisServer(rs.getString("RESTRICTSERVER"))) throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_USER_IS_RESTRICTED"));
            }
            finally {
                // rs is still null if preparing or running the query threw; the Throwable catch
                // absorbs the resulting exception on close.
                try { rs.close(); } catch (Throwable t) {};
            }
        }
        else {
            // static user: get password from special file
            IMProperties props = new IMProperties();
            boolean bReseller = "+reseller+".equals(userid);
            // The reseller account reads its own file and has no fallback. Other static users fall
            // back to MAIN_HOME when the CONF copy is absent.
            String path = IMEnvBase.getEnv("CONF")+(bReseller ?  "/resPW.rec" : "/static.rec");
            if (! new File(path).exists() && ! bReseller) path = IMEnvBase.getEnv("MAIN_HOME")+"/static.rec";
            props.recRead(path);
            // An empty or unreadable file is reported as an unknown user, not as a wrong password.
            if (props.isEmpty()) throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_USER_ID_EXIST"));
            pw = props.getProperty("PASSWD");
        }
        
        boolean bIsOutsideUser = bByAuthTarget && ! bStatic;
        // Outside users skip the local check: the short-circuit means checkPwd is never called
        // with their null pw. Instead they must pass LdapToolbox.verifyPW against their resolved
        // auth target. Static users always take the local check, because bByAuthTarget stays false
        // for them.
        if (! (bIsOutsideUser || Helper.checkPwd(password, pw)) ||
            bByAuthTarget && ! bStatic && ! LdapToolbox.verifyPW(auth_target, userid, password))
        {
            throw new IMException(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_PASSWORD_INCORRECT"));
        }
        return bIsOutsideUser;
    }
}
