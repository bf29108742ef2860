package mellevex.dcprocessing;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.http.RMISubstitute.RMIContext;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.IMScriptContext.JobInfo;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Lock;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class StudyRemover {

    String m_study;

    String m_folder;

    String m_user;

    boolean m_wasDeleteForced;

    String m_logPatient, m_logModality;

    IMScriptContext m_taskContext;

    public final static int DELETABLE_ERROR = -1;

    public final static int DELETABLE_NONE = 0;

    public final static int DELETABLE_DIRECTORY = 1;

    public final static int DELETABLE_ARCHIVEFWD = 2;

    public final static int DELETABLE_OBJECTS = 3;

    static Syslog operLogger =
	    new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), genLogger =
	    new Syslog("StudyRemover", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    // Just to check the obsolete time if it's the most recent
    static IMTypeDA_TM TYPE_DA_TM =
	    new IMTypeDA_TM();

    enum OBS_MODE {
	OBSOLETE("setobsolete"), INVALIDATE("setinvalidation"), NUKE("remove");

	String m_oper;

	String m_logaction;

	OBS_MODE(String oper) {
	    m_oper = oper;
	    // The log action is always "delete"; getOper is the operation name passed to SetStudyPrp
	    // -o.
	    m_logaction = "delete";
	}

	String getOper() {
	    return m_oper;
	}

	String getLogAction() {
	    return m_logaction;
	}
    }

    /**
     * creates an StudyRemover task and calls its remove routine
     * 
     * Calls should be performed in a try - catch block.
     * 
     * @param study
     *            study instance UID
     * @param user
     *            user - owner and executor of the study remover task
     */
    public static boolean removeStudy(IMScriptContext taskContext,
	    String study, String folder, String user, boolean forceDelete) {
	if (taskContext == null)
	    taskContext =
		    new IMScriptContext(new JobInfo(user, "Deleting study"));
	return (new StudyRemover(taskContext, study, folder, user))
		.remove(forceDelete);
    }

    public static boolean obsoleteStudy(IMScriptContext taskContext,
	    String study, String sender, String user) {
	if (taskContext == null)
	    taskContext =
		    new IMScriptContext(new JobInfo(user, "Setting study obsolete"));
	return (new StudyRemover(taskContext, study, null, user)).nukeObsolete(sender, OBS_MODE.OBSOLETE, null, false);
    }
    
    public static boolean invalidate(IMScriptContext taskContext,
	    String study, String invalidateAt, String sender, String user) {
	if (taskContext == null)
	    taskContext =
		    new IMScriptContext(new JobInfo(user, "Invalidating study objects"));
	return (new StudyRemover(taskContext, study, null, user)).nukeObsolete(sender, OBS_MODE.INVALIDATE, invalidateAt, false);
    }
    
    public static boolean nukeStudy(IMScriptContext taskContext, 
	String study, String sender, String user, boolean bCompleted) {
	if (taskContext == null)
	    taskContext =
		    new IMScriptContext(new JobInfo(user, "Nuking order"));
	return (new StudyRemover(taskContext, study, null, user)).nukeObsolete(sender, OBS_MODE.NUKE, null, bCompleted);
    }

    /**
     * creates an StudyRemover task and calls a restricted version of its remove
     * routine
     * 
     * Calls should be performed in a try - catch block.
     * 
     * @param study
     *            study instance UID
     * @param user
     *            user - owner and executor of the study remover task
     */
    public static boolean removeFiles(IMScriptContext taskContext,
	    String study, String sender, String user, Collection<String> files) {
	return removeFiles(taskContext, study, sender, user, files, true);
    }

    public static boolean removeFiles(IMScriptContext taskContext,
	    String study, String sender, String user, Collection<String> files,
	    boolean doPropagate) {
	if (taskContext == null)
	    taskContext =
		    new IMScriptContext(new JobInfo(user, "Deleting study objects"));
	return (new StudyRemover(taskContext, study, null, user)).removeFiles(
		sender, files, doPropagate, null);
    }

    public static Boolean rmiRemoveFiles(RMIContext rmiCtx, String study,
	    String user, Vector<String> files, String partial)
	    throws SQLException, IMException, IOException,
	    ClassNotFoundException {
	// A DB-only hub holds no files and forwards the call unchanged to the owner device. A missing
	// OwnerDevice ends the call with an exception.
	if (DotcomConfig.selfDevice().isDbOnly()) {
	    // this is a Hub device forward it to its owner
	    StoreState ss = new StoreState(study);
	    ss.load();
	    String owner = ss.getAttribute("OwnerDevice", "NULL");
	    if ("NULL".equals(owner))
		throw new IMException(
			"Ownerdevice could not be detected for study " + study);
	    return (Boolean) RMISubstitute.invokeThere(rmiCtx, owner,
		    StudyRemover.class, "rmiRemoveFiles", new Object[] { study,
			    user, files, partial });
	} else {
	    IMScriptContext tc =
		    new IMScriptContext(new JobInfo(user,
			    "Deleting user selected object(s)"));
	    StudyRemover sr = new StudyRemover(tc, study, null, user);
	    // Local removal propagates to peers and logs partial as the partial-delete document. A peer's
	    // request is not sent back to it; one that a DB-only hub forwards counts as the user's own.
	    String sender = (rmiCtx == null) ? null : rmiCtx.getCallerDevice();
	    if (sender != null && DotcomConfig.getConfig().getDevice(sender).isDbOnly())
		sender = null;
	    return new Boolean(sr.removeFiles(sender, files, true, partial));
	}
    }

    public static boolean partialDelete(IMScriptContext taskContext,
	    String study, String user, Collection<String> rules)
	    throws SQLException, IMException {
	// prevent lower level studies to start partial deletion if they happen
	// to install the same rules file as the original study
	// TODO the same check for the file list is done later; check out
	// whether merging this at higher level could bring in some compaction
	// or significant code usability...
	if (!study.equals(StudyToolbox.getSourceStudyDB(study)))
	    return false;

	// make sure there will be a task
	if (taskContext == null)
	    taskContext =
		    new IMScriptContext(
			    new JobInfo(user, "Partial Delete study"));

	TreeSet<String> toDel = new TreeSet<String>(), toKeep =
		new TreeSet<String>();
	// Objects the rules select go to toDel and the rest to toKeep; a failed collection aborts with
	// false.
	if (!StudyToolbox.collectObjectsByRules(study, rules, toDel, toKeep))
	    return false;

	StudyRemover sr = new StudyRemover(taskContext, study, null, user);

	// no object would remain, so do a regular delete
        if (toKeep.isEmpty()) {
	    genLogger.syslog(6,	
			     "No object would remain after partial delete; turn to regular delete for " + study);
            return sr.remove(false);
        }
        // A partial delete does not propagate and logs the rules as the partial-delete document.
        return sr.removeFiles(null, toDel, false, StudyToolbox.rules2log(rules));
    }

    /**
     * Calls isStudyDeletable.sh to decide whether study directory can be
     * deleted.
     * 
     * @param study
     *            study instance UID
     * @param detailed
     *            selects between detailed or simple query
     * 
     * @return result of deletable check
     * <TABLE BORDER="1">
     * <TR>
     * <TH>Value</TH>
     * <TH>Description</TH>
     * </TR>
     * <TR>
     * <TD>DELETABLE_ERROR</TD>
     * <TD>There was an internal error duting determination of the result</TD>
     * </TR>
     * <TR>
     * <TD>DELETABLE_NONE</TD>
     * <TD>Nothing keeps the study from being deleted</TD>
     * </TR>
     * <TR>
     * <TD>DELETABLE_DIRECTORY</TD>
     * <TD>The directory is deletable</TD>
     * </TR>
     * <TR>
     * <TD>DELETABLE_ARCHIVEFWD</TD>
     * <TD>The archiving forward state needs to be deleted</TD>
     * </TR>
     * <TR>
     * <TD>DELETABLE_OBJECTS</TD>
     * <TD>selected objects can be removed</TD>
     * </TR>
     * </TABLE>
     */
    public static int isStudyRemovable(String study, boolean detailed) {
	Vector<String> args = new Vector<String>();
	args.add(IMEnvBase.getEnv("CASES_HOME") + "/isStudyDeletable.sh");
	if (detailed)
	    args.add("-f");
	args.add("-s");
	args.add(study);
	RunCommandResult result =
		Helper
			.runCommandEx(args
				.toArray(new String[args.size()]));

	if (detailed) {
	    if (0 != result.getExitCode())
		return DELETABLE_ERROR;
	    String res = result.getOutput();
	    if ("None".equals(res))
		return DELETABLE_NONE;
	    if ("Directory".equals(res))
		return DELETABLE_DIRECTORY;
	    if ("ArchiveFwd".equals(res))
		return DELETABLE_ARCHIVEFWD;
	    if ("Objects".equals(res))
		return DELETABLE_OBJECTS;
	} else {
	    // In the simple query exit code 0 gives DELETABLE_NONE and 1 gives DELETABLE_ARCHIVEFWD.
	    // Any other exit code, and detailed output other than the four known words, gives
	    // DELETABLE_ERROR.
	    if (0 == result.getExitCode())
		return DELETABLE_NONE;
	    if (1 == result.getExitCode())
		return DELETABLE_ARCHIVEFWD;
	}
	return DELETABLE_ERROR;
    }

    // helper method for checkRemovable
    static Set<String> checkRemovableAtHub(Collection<String> studies, String hub)
	    throws IOException, SQLException, IMException {
	if (null == studies || null == hub)
	    return null;

	// call
	StringBuffer request = new StringBuffer();
	request.append("cOper=Check");
	Iterator<String> iter = studies.iterator();
	while (iter.hasNext()) {
	    String study = iter.next();
	    request.append("&cStudy=").append(Helper.URLEncode(study));
	}
	String content =
		Dotcom.getHttpPage(hub, "/dotcom/deleteFromHub.jsp", request
			.toString(), null, null);

	// collect result parsing response html
	TreeSet<String> result = new TreeSet<String>();
	BufferedReader in = new BufferedReader(new StringReader(content));
	String line;
	boolean passed = false;
	// A "#RESULT: OK" line must appear somewhere in the reply. Without it the listed studies are
	// discarded and an exception is thrown.
	while (null != (line = in.readLine())) {
	    if (line.startsWith("#RESULT: OK")) {
		passed = true;
		continue;
	    }
	    if (line.startsWith("STUDY-NR: ")) {
		// 10 is the length of the "STUDY-NR: " prefix.
		String study = line.substring(10);
		result.add(study);
		continue;
	    }
	}
	in.close();
	if (!passed)
	    // Hub sent invalid response or it could not process our request
	    throw new IMException("Invalid response received from HUB: " + hub);
	return result;
    }

    /**
     * returns removable studies from a list
     * 
     * @param studies
     *            array of studies to check
     * @return sorted set containing selected entries from studies
     */
    public static Set<String> checkRemovable(String[] studies)
	    throws IOException, SQLException, IMException {
	TreeSet<String> result = new TreeSet<String>();
	if (studies == null)
	    return result;
	// Non-hub devices check each study locally and add it when the result is DELETABLE_NONE.
	if (!DotcomConfig.selfDevice().isDbOnly()) {
	    for (int i = 0; i < studies.length; i++) {
		if (DELETABLE_NONE == isStudyRemovable(studies[i], false))
		    result.add(studies[i]);
	    }
	    return result;
	}

	// sort studies by owner devices (null: none, which checkRemovableAtHub skips)
	Map<String, Vector<String>> owner2study =
		new HashMap<String, Vector<String>>();
	for (int i = 0; i < studies.length; i++) {
	    String study = studies[i];
	    String owner = null;
	    // On a hub without multiple clusters, orders are checked locally. All other studies are
	    // grouped by their owner device and asked of that device in one request.
	    if (StudyToolbox.isOrder(study)
		    && !DotcomConfig.selfDevice().hasMultipleClusters()) {
		// TODO investigate Hub-parentring with media
		// check multiple clusters config
		if (DELETABLE_NONE == isStudyRemovable(study, false))
		    result.add(study);
	    } else {
		StoreState ss = new StoreState(study);
		ss.load();
		owner = ss.getAttribute("OwnerDevice");
		Vector<String> v = owner2study.get(owner);
		if (v == null) {
		    v = new Vector<String>();
		    owner2study.put(owner, v);
		}
		v.add(study);
	    }
	}
	Set<String> owners = owner2study.keySet();
	Iterator<String> iter = owners.iterator();
	while (iter.hasNext()) {
	    String hub = iter.next();
	    Vector<String> studiesAtHub = owner2study.get(hub);
	    Set<String> foundRemovable = checkRemovableAtHub(studiesAtHub, hub);
	    // A null result only comes from null input and is skipped.
	    if (null != foundRemovable)
		result.addAll(foundRemovable);
	}

	return result;
    }

    /**
     * wrapper for removeFiles; passes out obsolete objects from the
     * obsolescence info to be removed
     * 
     * Calls should be performed in a try - catch block.
     * 
     * @param study
     *            study instance UID
     */
    public static void postObsolete(String study) throws SQLException {
        ObsolescenceInfo obsInfo = ObsolescenceInfo.getObsInfoForStudy(study);
	if (!obsInfo.hasObsoleteInfo())
	    return;

	// A wholly obsolete study is removed with force. Otherwise obsolete objects, then objects
	// acquired up to the invalidation moment, are removed without propagation.
	if (ObsolescenceInfo.isStudyObsolete(study)) {
	    removeStudy(null, study, null, null, true);
	} else {
	    Collection<String> files = obsInfo.getObsoleteObjects();
	    if (files != null) {
		removeFiles(null, study, null, null, files, false);
	    }
	    String aDate = obsInfo.getInvalidationDate();
	    String aTime = obsInfo.getInvalidationTime();
	    // Both date and time are needed. Objects with an earlier date, or the same date and a time
	    // at or before it, are selected.
	    if (null != aDate && null != aTime) {
		Vector<String> toDel = new Vector<String>();
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
			"select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
			+ " where STYIUID=?"
			+ " AND ( PBACQDATE < ?"
                        + " OR ( PBACQDATE = ?"
			+ " AND PBACQTIME <= ? ) )")) {
		ps.setString(1, study);
		ps.setString(2, aDate);
		ps.setString(3, aDate);
		ps.setString(4, aTime);
		ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String file = rs.getString("FNAME");
                    if (null != file) {
                        toDel.add(file);
                    }
                }
		}
                if (!toDel.isEmpty())
                    removeFiles(null, study, null, null, toDel, false);
	    }

	}
    }

    // Start of instance methods

    private StudyRemover(IMScriptContext taskContext, String study,
	    String folder, String user) {
	m_study = study;
	m_folder = folder;
	m_user = user;
	m_wasDeleteForced = false;
	m_logPatient = null;
	m_logModality = null;
	// Every instance has a task context, so child tasks can always be created.
	m_taskContext =
		(taskContext != null) ? taskContext : new IMScriptContext(
			new JobInfo(m_user, "Deleting study"));
    }

    /**
     * Removes all files belonging to the study using isStudyDeletable.sh
     * information
     * 
     * @return true if completely successful
     */
    public boolean remove(boolean forceDelete) {
        StoreState ss = new StoreState(m_study);
        String error = null;

	DotcomDevice self_device;
        try {
            self_device = DotcomConfig.selfDevice();
        } catch (IMException e) {
            return false;
        }
	prepareLogEntry();

	// TODO meaningful error messages
	if (0 != isStudyRemovable(m_study, false)) {
	    // Any result other than DELETABLE_NONE, including DELETABLE_ERROR, stops the delete unless
	    // it is forced. A forced run is noted in the log reason.
	    if (!forceDelete) {
		createLogEntry(false, "delete", "The study is not deletable",
			null);
		return false;
	    } else {
		m_wasDeleteForced = true;
	    }
	}

	boolean isOrder = StudyToolbox.isOrder(m_study);
	String lockFile = null;
	boolean storeStateBackedup = false;
	boolean holdsStoreStateLock = false;
	try {
	    String srcStudy = StudyToolbox.getSourceStudyDB(m_study);
	    boolean isGroupMember = !m_study.equals(srcStudy);

	    // get write access to StoreState
	    holdsStoreStateLock = ss.lock();
	    if (!holdsStoreStateLock) {
		IMEnv.debugLog("StudyRemover::remove() storestate.rec file of "
			+ "study " + m_study + " cannot be locked");
		throw new IMException("Could not get lock for study "
			+ m_study);
	    }
	    // An unreadable StoreState counts as already removed. The finally block still releases the
	    // lock, and no log entry is written.
	    if (!ss.load())
		return true; // StoreState gone

	    storeStateBackedup = ss.backup();

	    // Now process Ownership
	    String owner = ss.getAttribute("OwnerDevice");
	    String staged = ss.getAttribute("StagedDevices");
	    // Owner and staged devices count only if they are a child or parent of this device.
	    boolean iamOwner = "yes".equals(ss.getAttribute("StudyOwner"));
	    if (owner != null
		    && !(self_device.isChild(owner) || self_device
			    .isParent(owner)))
		owner = null; // irrelevant owner

	    // If I am the owner, StudyOwner store state will be removed
	    // If somebody else has ownership, prepare to be added to the end of
	    // the chain unless it is an order. In case of a study, check there.
	    // If I do not have ownership
	    // shipping me hosts may need to learn about it (setstaged)
	    // but I may prepare for being owner, too (may become orphan)
	    String oper = null;
	    if (iamOwner) {
		oper = "removesender";
		if (staged != null)
		    oper = "setstaged";
	    } else {
		if (owner != null || staged != null) {
		    // someone is interested in me (hub or media)
		} else {
		    oper = "removereference";
		}
	    }

	    // When ownership should be passed, find storetop
	    String newOwner = null;
	    // Ownership goes to the next device toward the study top. Only when there is none and the
	    // operation is setstaged does the first staged relative that is not DB-only take over.
	    if (oper != null) {
		newOwner = ss.getNextToStudyTop(self_device);
		if (newOwner == null && "setstaged".equals(oper)) {
		    newOwner = null;
		    StringTokenizer st = new StringTokenizer(staged);
		    while (st.hasMoreTokens()) {
			newOwner = st.nextToken();
			if (self_device.isChild(newOwner)
				|| self_device.isParent(newOwner)) {
			    if (!DotcomConfig.getConfig().getDevice(newOwner)
				    .isDbOnly())
				break;
			}
			newOwner = null;
		    }
		    // No suitable stager means nothing is passed on; otherwise the StudyOwner entry is
		    // rewritten with setowner.
		    if (newOwner == null)
			oper = null; // does not have potential owner
		    else
			oper = "setowner"; // we will reset StudyOwner
		}
	    }

	    // Lock the study and mark it deleted in the StoreState
	    lockFile = createLockFile(); // lock Object collection
	    Vector<String> args = new Vector<String>();
	    args.add("--processmode");
	    args.add("Deleted");
	    args.add("--stagestate");
	    args.add("");
	    // newOwner is never null here: setstaged with a null result from getNextToStudyTop was
	    // already turned into setowner with a staged device, or into no operation. A DB-only new
	    // owner is not written as owner.
	    if ("setowner".equals(oper) || "setstaged".equals(oper)) {
		if (!DotcomConfig.getConfig().getDevice(newOwner).isDbOnly()) {
		    args.add("--setowner");
		    args.add(newOwner);
		}

	    }
	    ss.setMode(1);
	    if (!ss.modify(args)) {
		// Clearing the flag keeps the finally block from restoring the backup after a failed
		// modify.
		storeStateBackedup = false;
		throw new IMException("Could not edit storestate.rec file");
	    }

	    // mark as deleted in studytbl
	    StringBuffer statement = new StringBuffer(256);
	    statement.append("UPDATE ").append(IMEnvBase.getEnv("STUDYTBL"));
	    statement.append(" SET Dcstudy_D='yes' WHERE STYIUID=?");
	    if (m_folder != null)
		statement.append(" AND FOLDER=?");
	    PreparedStatement update = IMEnv.getDB().prepareStatement(statement.toString());
	    update.setString(1, m_study);
	    if (m_folder != null)
		update.setString(2, m_folder);
	    update.executeUpdate();

	    // dispose storestate rec lock, release backup rec
	    ReferenceCounter.removeReference("STUDYDB", m_study, "database");
	    // From this point the StoreState change is committed. The STUDYDB reference is dropped,
	    // the lock is released, and clearing storeStateBackedup keeps the finally block from
	    // restoring the backup if a later step throws.
	    holdsStoreStateLock = false;
	    ss.unlock();
	    storeStateBackedup = false;

	    // Pass ownership
	    if (oper != null && newOwner != null) {
		IMEnv.debugLog("start SetStudyPrp " + oper + " for " + m_study
			+ " to host " + newOwner);
		String command =
			Helper
				.convertPathForJavaTask(IMEnvBase
					.getEnv("CASES_HOME"))
				+ ".SetStudyPrp -s \""
				+ m_study
				+ "\" -o "
				+ oper + " -H " + newOwner;
		// For every operation except removereference the child SetStudyPrp task gets -u and
		// removes the study lock itself; nulling lockFile keeps the cleanup after the finally
		// block from removing it here.
		if (!"removereference".equals(oper)) {
		    lockFile = null; // delegate lock removal
		    command += " -u";
		}
		m_taskContext.createChildTask("SET_STUDY_PROPERTY", command,
			"class");
	    }

	    // With an external archive, remove the references from the
	    // object files of this study to the external store
	    if (forceDelete
		    && "external".equals(IMEnv.getConfigProperty(IMEnvBase
			    .getEnv("ARCHIVE_VAR")
			    + "/archive.cfg", "Archive"))) {
		// Only forced deletes drop the external store references of the data files; names starting
		// with "." are skipped.
		String srcgrp =
			"commit_dev_"
				+ IMEnv.getConfigProperty(IMEnvBase
					.getEnv("ARCHIVE_VAR")
					+ "/archive.cfg", "ExternalStore", "");

		String d = RepositoryHandler.getLocation(
			RepositoryHandler.DATA, m_study);
		String[] files = (d == null) ? null : new File(d).list();
		if (files != null) {
		    for (int i = 0; i < files.length; i++) {
			if (!files[i].startsWith(".")) {
			    ReferenceCounter.removeReference("OBJECTFILE",
				    m_study + "/" + files[i], srcgrp);
			}
		    }
		}
	    }

	    // When isGroupMember, remove srcstudy groupstate, or remove delete
	    // members of group
	    if (isGroupMember) {
		// isGroupMember is true when this study belongs to a different source study. Only its link
		// reference on that source is dropped. A source study instead removes each member with the
		// same force flag.
		ReferenceCounter.removeReference("STUDYDB", srcStudy,
			"link_" + m_study);
	    } else {
		PreparedStatement members = IMEnv.getDB().prepareStatement(
			"SELECT STYIUID FROM " + IMEnvBase.getEnv("STUDYTBL")
				+ " WHERE SRCSTUDY=?"
				+ " AND STYIUID != SRCSTUDY");
		members.setString(1, m_study);
		ResultSet rs = members.executeQuery();
		while (rs.next()) {
		    String member_study = rs.getString("STYIUID");
		    removeStudy(m_taskContext, member_study, null, m_user,
			    m_wasDeleteForced);
		}
		rs.close();
	    }

	    // start synchronizer task
	    if (DotcomConfig.isParentDbOnly() && !isOrder)
		StudySynchronizer.startTask(m_taskContext, m_study, true);
	} catch (SQLException e) {
	    IMEnv.debugLog("SQL exception in remove:" + Helper.throwable2String(e));
	    error = "SQL Exception: " + e.getMessage();
	} catch (IMException e) {
	    IMEnv.debugLog("IM exception in remove:" + Helper.throwable2String(e));
	    error = e.getMessage();
	} catch (Throwable e) {
	    IMEnv.debugLog(e.toString());
	    error = e.toString();
	} finally {
	    if (storeStateBackedup)
		ss.restore();
	    if (holdsStoreStateLock)
		ss.unlock();
	}

	// The lock is removed whether or not the steps above succeeded, unless a child task took it
	// over.
	if (lockFile != null)
	    removeLockFile(lockFile);

	// A forced delete that succeeded is logged with a reason; a failure logs the error text.
	boolean succ = (error == null);
	String reason = null;
	if (!succ)
	    reason = error;
	else if (m_wasDeleteForced)
	    reason = "Deleting non deletable study was forced";
	createLogEntry(succ, "delete", reason, null);
	return error == null;
    }

    /**
     * Collects peers which should get remove request fro this study.
     * 
     * @param sender
     *            optional: if sender is specified it is excluded from the
     *            returned set.
     * @param includeCollected
     *            if this set is true the result will include DB-only staged
     *            devices too. This is intended to be used for orders.
     * @returns list of peers which should be called with a remove request
     */
    HashSet<String> collectPeersToCall(String sender, boolean includeCollected)
	    throws IMException {
	HashSet<String> peers2Call = new HashSet<String>();

	DotcomDevice self_device = DotcomConfig.selfDevice();
	StoreState ss = new StoreState(m_study);
	ss.load();

	// check owner and staged devices, collect hubs
	String owner = ss.getAttribute("OwnerDevice");
	String staged = ss.getAttribute("StagedDevices");
	// sanity check
	if (owner != null
		&& !(self_device.isChild(owner) || self_device.isParent(owner)))
	    owner = null; // irrelevant owner
	if (owner != null) {
	    peers2Call.add(owner);
	}
	if (staged != null) {
	    StringTokenizer st = new StringTokenizer(staged);
	    while (st.hasMoreTokens()) {
		String stager = st.nextToken();
		if (self_device.isChild(stager)
			|| self_device.isParent(stager)) {
		    // DB-only stagers are included only when includeCollected is set.
		    if (includeCollected
			    || !DotcomConfig.getConfig().getDevice(stager)
				    .isDbOnly())
			peers2Call.add(stager);
		}
	    }
	}
	// query ownership tail up to studytop
	String tail = ss.getNextToStudyTop(self_device);
	// The device toward the study top is called too. The set removes duplicates, and the sender is
	// removed last so it is never called back.
	if (tail != null)
	    peers2Call.add(tail);
	if (sender != null)
	    peers2Call.remove(sender);

	return peers2Call;
    }

    /**
     * removes derived files for given objects by wildcards
     * 
     * Deletes those that match the objectfile_ pattern or the object file
     * name itself, and the .ima file and conversion result .desc file for
     * all files.
     */

    static void removeDerivedFiles(File cacheDir,
	    final Collection<String> files) {
	if (cacheDir == null || files == null)
	    return;

	if (!cacheDir.isDirectory())
	    return;

	Iterator<String> iter = files.iterator();
	while (iter.hasNext()) {
	    String file = iter.next();
	    if (file == null) {
		continue;
	    }
	    String pattern = file;
	    // For file "abc" this matches "abc", "abc_1", "abc.ima" and "abc.desc", but not "abcd".
	    File[] del = cacheDir.listFiles(new FilenameFilter() {

		public boolean accept(File f, String name) {
		    if (name == null) {
			return false;
		    }
		    if (name.startsWith(pattern + "_"))
			return true;
		    if (pattern.equals(name))
			return true;
		    if (name.equals(pattern + ".ima")
			    || name.equals(pattern + ".desc"))
			return true;
		    return false;
		}
	    });
	    // listFiles returns null on an I/O error; that file is skipped.
	    if (del == null) {
		continue;
	    }
	    for (int i = 0; i < del.length; i++) {
                String s = del[i].getName();
                if (s != null) {
                    if (s.startsWith(file + "_")) {
	                Helper.DEBUG("Deleting derived file "
			                 + del[i].getAbsolutePath());
	                del[i].delete();
                    } else if (file.equals(del[i].getName())) {
	                Helper.DEBUG("Deleting derived file "
			                 + del[i].getAbsolutePath());
	                del[i].delete();
                    } else if ((file + ".ima").equals(s) || (file + ".desc").equals(s)) {
	                Helper.DEBUG("Deleting derived file "
			                 + del[i].getAbsolutePath());
	                del[i].delete();
                    }
                }
	    }
	}
    }

    static void removeDerivedFiles(String study, Collection<String> files) {

	// Blob storage is cleaned in addition to the PROCESSED and CACHE directories, not instead of
	// them.
	if (Herpa.useBlob()) { // use DB wrapper if blob active
	    Herpa.removeDerivedFilesFromBlob(study, files);
	}

	String location =
		RepositoryHandler.getLocation(RepositoryHandler.PROCESSED,
			study);
	if (location != null) {
	    removeDerivedFiles(new File(location), files);
	}

	location =
		RepositoryHandler.getLocation(RepositoryHandler.CACHE, study);
	if (location != null) {
	    removeDerivedFiles(new File(location), files);
	}
    }

    /**
     * Removes specified objects from OBJECTTBL together with their derived
     * files and propagates the removal to the archive and the peers if
     * applicable
     * 
     * @param files
     *            file names (relative, without directory path specification) to
     *            be removed
     * @param doPropagate
     *            set this to false to avoid re-synching, used by obsolescence
     *            fix
     * 
     * @return true if completely successful
     */
    boolean removeFiles(String sender, Collection<String> files, boolean doPropagate,
	    String partialDoc) {
	IMEnv.debugLog("StudyRemover::removeFiles() " + m_study + "; "
		+ Helper.getTrace());

	// Null or empty input is a successful no-op and writes no log entry.
	if (files == null || files.isEmpty()) {
	    IMEnv.debugLog("StudyRemover::removeFiles() " + m_study
		    + " No files specified");
	    return true;
	}

	prepareLogEntry();

	String reason
                = (sender == null) ? null : "object remove request received from " + sender;

	String reasonMessage = null;
	try {
	    HashSet<String> peers2Call = new HashSet<String>();
	    if (doPropagate)
		peers2Call = collectPeersToCall(sender, false);
	    boolean doRunCommit = false;
	    StringBuffer fileList = new StringBuffer();
	    // The PbR record is written before any row is deleted, so a failing obsolete command
	    // leaves OBJECTTBL untouched. Peer requests (sender set) and non-propagating calls skip
	    // it.
	    if (doPropagate && sender == null) {
		// record the obsolescence in the PbR file
		Vector<String> args = new Vector<String>();
		args.add(IMEnvBase.getEnv("SR_HOME") + "/bin/obsolete");
		args.add("--study");
		args.add(m_study);

		args.add("--objects");
		for (String file : files) {
		    args.add(file);
		}
		RunCommandResult result =
			Helper.runCommandEx(args
				.toArray(new String[args.size()]), null);
		if (result.getExitCode() != 0)
		    throw new Throwable("Adding obsolescence information "
			    + "to PbR file failed [" + result.getError() + "]");
	    }
	    for (String file : files) {

		// The quoted names are passed to the archive Obs task below.
		fileList.append(" \"").append(file).append("\"");
		try (PreparedStatement delObject = IMEnv
			.getDB()
			.prepareStatement(
				"delete from " + IMEnvBase.getEnv("OBJECTTBL")
					+ " where STYIUID=?"
					+ " and FNAME=?")) {
		delObject.setString(1, m_study);
		delObject.setString(2, file);
		delObject.executeUpdate();
		}

		// remove report if objectfile is a report
		if (file.startsWith("SRt.")) {
		    // Removing a report object also drops its REPORTTBL row, and the report-level study
		    // update runs once after the loop.
		    try (PreparedStatement delReport = IMEnv
			    .getDB()
			    .prepareStatement(
				    "delete from "
					    + IMEnvBase.getEnv("REPORTTBL")
					    + " where SRCSTUDY=?"
					    + " and SOPIUID=?")) {
		    delReport.setString(1, m_study);
		    delReport.setString(2, file.substring(4));
		    delReport.executeUpdate();
		    }

		    doRunCommit = true;
		}

		ReferenceCounter.removeReference("OBJECTFILE", m_study
			+ "/" + file, "database");

		createObjectLogEntry(file, true, "delete", reason);
	    }

	    // correct PatientRootEntry after file removal
	    RegisterDicomFile.updateStudyOnObjectTable(m_study);

	    // Runs only if at least one report object was removed.
	    if (doRunCommit) {
		RegisterDicomFile.updateStudyOnReportTable(m_taskContext,
			m_study, m_user);
	    }

	    // propagate the removal to the archive
	    if (doPropagate) {
		if ("yes".equals(IMEnv.getConfigProperty(IMEnvBase
			.getEnv("ARCHIVE_VAR")
			+ "/archive.cfg", "Archive"))) {

		    String cmd =
			    Helper.convertPathForJavaTask(IMEnvBase
				    .getEnv("ARCHIVE_HOME"))
				    + ".Obs -s \"" + m_study + "\"" + fileList;
		    m_taskContext.createChildTask("OBSOLETE_IN_ARCHIVE", cmd,
			    "class");
		}

	    }

	    // Dotcom group synchronizer
	    if (DotcomConfig.isParentDbOnly())
		StudySynchronizer.startTask(m_taskContext, m_study, true);

	    // Derived files go last. If a DB step throws, they stay on disk.
	    removeDerivedFiles(m_study, files);

	    // propagate the removal to the peers holding copies; a DB-only peer holds none (its rows
	    // follow by the synchronizer) and would hand the request back to its owner
	    for (String peer : peers2Call)
		if (!DotcomConfig.getConfig().getDevice(peer).isDbOnly())
		    RMISubstitute.invokeThere(null, peer, StudyRemover.class,
			    "rmiRemoveFiles", new Object[] { m_study, m_user,
				    new Vector<String>(files), partialDoc });

	} catch (Throwable t) {
	    Helper.ERRORLOG("StudyRemover", "removeFiles() Exception: "
		    + Helper.throwable2String(t));
	    reasonMessage = "Exception: " + t.toString();
	    return false;
	}

	// Only partial deletes get a study-level entry; per-object entries are written in the loop.
	if (partialDoc != null) {
	    createLogEntry(reasonMessage == null, "delete", reasonMessage,
		    partialDoc);
	}

	return true;
    }

    /**
     * Sets a study obsolete, invalidates its objects or nukes it, depending
     * on the mode
     * 
     * @return true if completely successful
     */
    boolean nukeObsolete(String sender, OBS_MODE mode, String obsDontShowBeforeThan, boolean isCompleted) {
	boolean isOrder = StudyToolbox.isOrder(m_study);
	boolean isAddm = false;
	
	String obsAOBS = null, obsTOBS = null;
	
	prepareLogEntry();
	Helper.DEBUG("nukeObsolete",
		"Nuke/Obsolete " +m_study+" isOrder: " +isOrder + " Obs Mode: " +mode.getOper()+"/"+mode.getLogAction() );
	
	String errorMessage = null;
	try {
	    // prevent multiple calls
	    String deleted = IMEnvBase.getEnv("TMP") + "/nuked." + m_study;
   
	    Vector<String> args = new Vector<String>();            
            args.add(IMEnvBase.getEnv("SR_HOME") + "/bin/obsolete");
            args.add("--study");
            args.add(m_study);
	    
	    if (mode == OBS_MODE.INVALIDATE) {
		if( obsDontShowBeforeThan==null ) {
		    PreparedStatement maxStmt =
			     IMEnv.getDB().prepareStatement(
				       "select MAX( concat(PBACQDATE, '_', PBACQTIME) )"
				       +" as PBDT from "   + IMEnvBase.getEnv("OBJECTTBL") 
				       + " where STYIUID=?");
		    maxStmt.setString(1, m_study);
		    ResultSet rs = maxStmt.executeQuery();
		    if (rs.next()) {
			obsDontShowBeforeThan = TYPE_DA_TM.canonize(rs.getString("PBDT"));
		    }
		    rs.close();
		}
		
		// No any valid objects dates to invalidate after
		if( obsDontShowBeforeThan==null 
		    || "".equals(obsDontShowBeforeThan) ) {
		    // With no object acquisition date to go by, the current time is the invalidation
		    // moment.
		    long curtime = System.currentTimeMillis();
		    obsAOBS = Helper.longToDate(curtime);
		    obsTOBS = Helper.longToTime(curtime);
		    obsDontShowBeforeThan = obsAOBS + "_" + obsTOBS;
		    
		} else {                
		    // The value is split at the first underscore into the date and time used for the PbR
		    // record, the marker file and the object query.
		    int p = obsDontShowBeforeThan.indexOf('_');
		    obsAOBS = obsDontShowBeforeThan.substring(0, p);
		    obsTOBS = obsDontShowBeforeThan.substring(p + 1);
		}
		
		// Only a request that originates here (no sender) records the invalidation in the PbR
		// file; requests forwarded from a peer skip it.
		if (sender == null) {
		    args.add("--invalidate");
		    args.add(obsAOBS);
		    args.add(obsTOBS);
		    RunCommandResult result =
		      Helper.runCommandEx(args
					  .toArray(new String[args.size()]), null);
		    if (result.getExitCode() != 0)
			throw new IMException("Adding obsolescence information "
				+ "to PbR file failed [" + result.getError() + "]");
		}
		// write the marker file through a temporary file and a rename
		File ntf = new File(deleted + "_tmp." +
				     System.currentTimeMillis() + "." + Helper.getCounter());
		IMProperties ip = new IMProperties();
		ip.setProperty("INVALIDATE_DATE", obsAOBS);
		ip.setProperty("INVALIDATE_TIME", obsTOBS);
		ip.recWrite(ntf.getAbsolutePath());
                // The rename makes the marker file appear complete in one step. The millisecond
                // and counter suffix keeps concurrent writers from sharing one temporary file.
                ntf.renameTo(new File(deleted));
		new File(IMEnvBase.getEnv("TMP") + "/resend." + m_study).createNewFile();
	    } else if (mode == OBS_MODE.OBSOLETE) {
		if (sender == null) {
		    args.add("--whole");
		    RunCommandResult result =
			      Helper.runCommandEx(args
					  .toArray(new String[args.size()]), null);
	            if (result.getExitCode() != 0)
			throw new IMException("Adding obsolescence information "
				+ "to PbR file failed [" + result.getError() + "]");
		}
		new File(deleted).createNewFile();
	    } else if (mode == OBS_MODE.NUKE) {
		Helper.DEBUG("nukeObsolete", "Nuke "+m_study+" isOrder: "+isOrder + " isCompleted: " +isCompleted);
		if( isOrder && !isCompleted) {
		    Helper.DEBUG("nukeObsolete", "Check "+m_study+" whether it's a scheduler order or not");
		    PreparedStatement orderStmt = 
		    	IMEnv.getDB().prepareStatement("select ORDERNUM from " 
            	      + IMEnvBase.getEnv("STUDYTBL")
            	      + " where STYIUID=?");
		    orderStmt.setString(1, m_study);
		    ResultSet rs = orderStmt.executeQuery();
		    if( rs.next() ) {
		    	String order = rs.getString("ORDERNUM");
		    	// An order with no ORDERNUM in STUDYTBL counts as an addendum. Its empty order
		    	// attachments are deleted at the end of a successful run.
		    	isAddm = (order==null||"".equals(order));
		    }
		    rs.close();
		}
		
		Helper.DEBUG("nukeObsolete", "Remove addendum of "+m_study+" : "+isAddm);
		// mark the study as nuked
		new File(deleted).createNewFile();
	    }
	    
	    
	    // forward the request to the peers
	    Set<String> peers2Call = collectPeersToCall(sender, isOrder);	    
            // For orders, DB-only staged devices are called too. The sender is never called back.
            // -t carries the invalidation moment and -c the completed flag.
            for (String peer : peers2Call) {
		StringBuffer cmd = new StringBuffer(256);
                cmd.append(Helper.convertPathForJavaTask(IMEnvBase
                    .getEnv("CASES_HOME")));
		cmd.append(".SetStudyPrp -s \"").append(m_study).append("\" -o ");
		cmd.append(mode.getOper()).append(" -H ").append(peer);
		if (mode == OBS_MODE.INVALIDATE) {
		    cmd.append(" -t ");
		    cmd.append(obsDontShowBeforeThan);
		} else if (mode == OBS_MODE.NUKE && isCompleted) {
		    cmd.append(" -c");
		}
		m_taskContext.createChildTask("SET_STUDY_PROPERTY",
			cmd.toString(), "class",
			"DELTA_SET_STUDY_PROPERTY_NUKE_OBSOLETE");
	    }
            
            String dir;
	    // With no local DATA location there is nothing to copy or clean. A non-NUKE request is
	    // only handed to an enabled archive and returns true; otherwise the call returns false.
	    if ((dir =
		    RepositoryHandler.getLocation(RepositoryHandler.DATA,
			    m_study)) == null) {
		if (mode != OBS_MODE.NUKE) {
		    if ("yes".equals(IMEnv.getConfigProperty(IMEnvBase
			    .getEnv("ARCHIVE_VAR")
			    + "/archive.cfg", "Archive"))) {
			StringBuffer cmd = new StringBuffer(256);
			cmd
				.append(Helper
				  .convertPathForJavaTask(IMEnvBase
				  .getEnv("ARCHIVE_HOME")));
			cmd.append(".Obs -s \"").append(m_study).append("\"");
			if (mode == OBS_MODE.INVALIDATE) {
			    cmd.append(" -t ");
		   	    cmd.append(obsDontShowBeforeThan);
			}
			
			m_taskContext.createChildTask("OBSOLETE_IN_ARCHIVE",
			    cmd.toString(), "class");
			return true;
		    }

                }
		return false;
	    } else {
		// Before the data is dropped, the study directory is copied under TMP/obsolete and the
		// STUDYDB reference is removed once per folder row of the study.
		if( mode != OBS_MODE.NUKE ) {
	 	    new File(IMEnvBase.getEnv("TMP") + "/obsolete").mkdir();
		    Helper.runCommandEx(
			    new String[] { "cp", "-r", dir,
				    IMEnvBase.getEnv("TMP") + "/obsolete/" }, null);
		    PreparedStatement folderStmt =
			    IMEnv.getDB().prepareStatement(
				    "select FOLDER from " + IMEnvBase.getEnv("STUDYTBL")
				    + " where STYIUID=?");
		    folderStmt.setString(1, m_study);
		    ResultSet fds = folderStmt.executeQuery();
		    while (fds.next()) {
			ReferenceCounter.removeReference("STUDYDB", m_study,
				fds.getString("FOLDER"));
		    }
		    fds.close();
		}
	    }
	    
	    boolean studyObsoleted = true;
	    
	    if (mode == OBS_MODE.INVALIDATE){
		// the study stays alive if it has objects newer than the
		// invalidation time
		PreparedStatement newestStmt =
		  IMEnv.getDB().prepareStatement(
		  "select MAX( concat(PBACQDATE, '_', PBACQTIME) ) as PBDT from "
			    + IMEnvBase.getEnv("OBJECTTBL")
			    + " where STYIUID=?");
		newestStmt.setString(1, m_study);
		ResultSet ds = newestStmt.executeQuery();
		if (ds.next()) {
		    // Both sides have the form date_time and are compared as strings. The study stays
		    // alive only if its newest object is strictly later than the invalidation moment.
		    String newestStudyObject = TYPE_DA_TM.canonize(ds.getString("PBDT"));
		    // turn to false if any object is younger
		    if (obsDontShowBeforeThan.compareTo(newestStudyObject) < 0)
			studyObsoleted = false;
		}
	    }
	   
            Helper.DEBUG("nukeObsolete", "Nuke/Obsolete " +m_study+" Need set deleted: "+studyObsoleted );
	    if (studyObsoleted) {
		// Set delete flag, drop the DB records of the study and its
		// cached and processed files, and remove the
		// corresponding STUDYDB reference.
		StoreState ss = new StoreState(m_study);                
		Vector<String> stateArgs = new Vector<String>();
		stateArgs.add("--processmode");
		stateArgs.add("Deleted");
		stateArgs.add("--stagestate");
		stateArgs.add("");
		ss.setMode(1);
		ss.modify(stateArgs);
		PreparedStatement deletedStmt = IMEnv
			.getDB()
			.prepareStatement(
				"update " + IMEnvBase.getEnv("STUDYTBL")
					+ " set Dcstudy_D='yes' where STYIUID=?");
		deletedStmt.setString(1, m_study);
		deletedStmt.executeUpdate();
                // OBJECTFILE references are removed while the FNAME rows still exist. The delete
                // of all object rows below must stay after this loop.
                if (mode == OBS_MODE.INVALIDATE){
                    PreparedStatement filesStmt =
                        IMEnv.getDB().prepareStatement(
                                   "select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
                                   + " where STYIUID=?");
                    filesStmt.setString(1, m_study);
                    ResultSet rs = filesStmt.executeQuery();
                    while (rs.next()) {
		        String fname = rs.getString("FNAME");
			ReferenceCounter.removeReference("OBJECTFILE", m_study+"/"+fname, "database");
		    }
                    rs.close();
                    
                    PreparedStatement delObjects = IMEnv.getDB().prepareStatement(
				       "delete from " 
				       + IMEnvBase.getEnv("OBJECTTBL")                 
	            	      + " where STYIUID=?");
                    delObjects.setString(1, m_study);
                    delObjects.executeUpdate();
                    
                    PreparedStatement delReports = IMEnv.getDB().prepareStatement(
 				       "delete from " 
 				       + IMEnvBase.getEnv("REPORTTBL")                 
 	            	      + " where SRCSTUDY=?");
                    delReports.setString(1, m_study);
                    delReports.executeUpdate();
                    
                }
		ReferenceCounter.removeReference("STUDYDB", m_study, "database");
		RepositoryHandler.removeResource(RepositoryHandler.CACHE,
			m_study);
		RepositoryHandler.removeResource(RepositoryHandler.PROCESSED,
		  	m_study);
		Helper.removeDirectoryRecursively(IMEnvBase
		  		  .getEnv("STUDY_DATA")
			          + "/" + m_study);
		RepositoryHandler.removeResource(RepositoryHandler.CACHE,
			m_study + ".ima");
                // Same r_<study> name that createLockFile and removeLockFile use for the study
                // lock.
                new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + m_study).delete();
                
	    }else{
                // Only objects acquired at or before the invalidation moment are removed: an
                // earlier date, or the same date with a time not after it.
                boolean isReport = false;
		PreparedStatement invalidStmt =
			IMEnv.getDB().prepareStatement(
				"select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
					+ " where STYIUID=?"
                                    + " AND ( PBACQDATE < ?"
                                    + " OR ( PBACQDATE = ?"
                                    + " AND PBACQTIME <= ?"
                                    + " ) )");
		invalidStmt.setString(1, m_study);
		invalidStmt.setString(2, obsAOBS);
		invalidStmt.setString(3, obsAOBS);
		invalidStmt.setString(4, obsTOBS);
		ResultSet rs = invalidStmt.executeQuery();
                while (rs.next()) {
                    String file = rs.getString("FNAME");
                    
		    PreparedStatement delObject = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnvBase.getEnv("OBJECTTBL")
					+ " where STYIUID=?"
                                    + " and FNAME=?");
		    delObject.setString(1, m_study);
		    delObject.setString(2, file);
		    delObject.executeUpdate();

		    // The SOPIUID is the name after the four-character "SRt." prefix, e.g. "SRt.1.2.3"
		    // gives "1.2.3".
		    if (file.startsWith("SRt.")) {
			isReport = true;
			PreparedStatement delReport = IMEnv.getDB().prepareStatement(
				"delete from " + IMEnvBase.getEnv("REPORTTBL")
					+ " where SRCSTUDY=?"
                                    + " and SOPIUID=?");
			delReport.setString(1, m_study);
			delReport.setString(2, file.substring(4));
			delReport.executeUpdate();
		    }
                    
                    ReferenceCounter.removeReference("OBJECTFILE", m_study
			    + "/" + file, "database");
		    
                    createObjectLogEntry(file, true, "delete", "invalidate: " + obsDontShowBeforeThan );
		}
		rs.close();
		
		// Study-level values are recomputed only after all object rows are gone.
		RegisterDicomFile.updateStudyOnObjectTable(m_study);
			
		if (isReport)
		    RegisterDicomFile.updateStudyOnReportTable(m_taskContext,
			    m_study, m_user);
            }
            
            if( mode != OBS_MODE.NUKE ){                
              if ("yes".equals(IMEnv.getConfigProperty(IMEnvBase
			    .getEnv("ARCHIVE_VAR")
			    + "/archive.cfg", "Archive"))) {
			StringBuffer cmd = new StringBuffer(256);
			cmd
				.append(Helper
			  	  .convertPathForJavaTask(IMEnvBase
				  .getEnv("ARCHIVE_HOME")));
			cmd.append(".Obs -s \"").append(m_study).append("\"");
			if (mode == OBS_MODE.INVALIDATE) {
			    cmd.append(" -t ");
		   	    cmd.append(obsDontShowBeforeThan);
			}
			
			m_taskContext.createChildTask("OBSOLETE_IN_ARCHIVE",
			    cmd.toString(), "class");
	      } else if ("external".equals(IMEnv.getConfigProperty(IMEnvBase
			    .getEnv("ARCHIVE_VAR")
			    + "/archive.cfg", "Archive"))) {
		// With an external archive only the commit_dev_ references of the study's data files are
		// removed; names starting with "." are skipped.
		String srcgrp = "commit_dev_"
			    + IMEnv.getConfigProperty(IMEnvBase
				    .getEnv("ARCHIVE_VAR")
				    + "/archive.cfg", "ExternalStore", "");
		String[] files = new File(dir).list();
		if (files != null) {
		    for (int i = 0; i < files.length; i++) {
			if (!files[i].startsWith(".")) {
			    ReferenceCounter.removeReference(
			        "OBJECTFILE", m_study + "/" + files[i], srcgrp);
			}
		    }
		}
	      }
	    } else {		
		// A nuked study (not an order) loses every referrer on its OBJECTFILE, STUDYDB and
		// STUDYDIR counters.
		if(!isOrder) {
		    removeAllReferences();
		}
            }
	    
	    // Dotcom group synchronizer
	    if (!isOrder && DotcomConfig.isParentDbOnly())
		StudySynchronizer.startTask(m_taskContext, m_study, true);
	    if (isAddm) {
		Helper.DEBUG("nukeObsolete", "Removing order attachments for " + m_study);
		AttachmentManager.deleteEmptyGenericID("order", m_study, true);
	    }
	    
	} catch (SQLException e) {
	    String msg = Helper.throwable2String(e);
	    Helper.DEBUG("nukeObsolete", "SQL Exception: " +msg );
	    errorMessage = "SQL Exception: " + e.getMessage();
	} catch (IMException e) {
	    String msg = Helper.throwable2String(e);
	    Helper.DEBUG("nukeObsolete", "IM Exception: " +msg );
	    errorMessage = e.getMessage();
	} catch (IOException e) {
	    String msg = Helper.throwable2String(e);
	    Helper.DEBUG("nukeObsolete", "IO Exception: " +msg );
	    errorMessage = "I/O Exception: " + e.getMessage();
	}

	createLogEntry(errorMessage == null, mode.getLogAction(), errorMessage, 
					 mode == OBS_MODE.INVALIDATE ? 
						"invalidate: " + obsDontShowBeforeThan : null );
	return errorMessage == null;
    }

    // collects the log information from DB
    void prepareLogEntry() {
	// On error or no row, patient and modality stay null and the log entries carry nulls.
	try (PreparedStatement ps =
		    IMEnv.getDB().prepareStatement(
			    "select PNAME, MODALITY from "
				    + IMEnvBase.getEnv("STUDYTBL")
				    + " where STYIUID=?")) {
	    ps.setString(1, m_study);
	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) { // should get here
		m_logPatient = rs.getString("PNAME");
		m_logModality = rs.getString("MODALITY");
	    }
	    rs.close();
	} catch (SQLException e) {
	    // just leave fields NULL
	}
    }

    // creates log entry for level='study' with the selected parameters
    void createLogEntry(boolean success, String operType, String message,
	    String partialDoc) {
	// Entries without a user are logged as "system".
	String user = (m_user == null) ? "system" : m_user;
	OperLogEntry entry =
		new OperLogEntry(OperLogEntry.LEVEL.STUDY, operType);
	entry.setField(OperLogEntry.FIELD.USER, user);
	entry.setField(OperLogEntry.FIELD.STUDY, m_study);
	entry.setField(OperLogEntry.FIELD.PNAME, m_logPatient);
	entry.setField(OperLogEntry.FIELD.MODALITY, m_logModality);
	entry.setField(OperLogEntry.FIELD.PARTIAL, partialDoc);
	entry.setField(OperLogEntry.FIELD.MESSAGE, message);
	// Severity follows syslog numbering: 6 (informational) on success, 3 (error) on failure.
	entry.log(operLogger, success ? 6 : 3);
    }

    // creates log entry for level='object' with the selected parameters
    void createObjectLogEntry(String file, boolean success, String operType, String reason) {
	String user = (m_user == null) ? "system" : m_user;
	OperLogEntry entry =
		new OperLogEntry(OperLogEntry.LEVEL.OBJECT, operType);
	entry.setField(OperLogEntry.FIELD.USER, user);
	entry.setField(OperLogEntry.FIELD.STUDY, m_study);
	entry.setField(OperLogEntry.FIELD.FNAME, file);
	entry.setField(OperLogEntry.FIELD.PNAME, m_logPatient);
	entry.setField(OperLogEntry.FIELD.MODALITY, m_logModality);
	entry.setField(OperLogEntry.FIELD.MESSAGE, reason);
	entry.log(operLogger, success ? 6 : 3);
    }

    private void removeLockFile(String lockFile) {
	new Lock("r_" + m_study, "#SYSTEM#", lockFile).unlock();
    }

    // Get the files in the study that can be deleted according to the rules.
    public static Set<String> getDeletableFiles(String study,
	    Collection<String> rules) throws SQLException, IMException {
	HashSet<String> toDel = new HashSet<String>();

	// prevent lower level studies to start partial deletion if they happen
	// to install the same rules file as the original study
	// TODO the same check for the file list is done later; check out
	// whether merging this at higher level could bring in some compaction
	// or significant code usability...
	if (!study.equals(StudyToolbox.getSourceStudyDB(study)))
	    return toDel;

	// toKeep is not needed here, so null is passed.
	if (!StudyToolbox.collectObjectsByRules(study, rules, toDel, null))
	    throw new IMException("Collecting objects by rules failed");

	return toDel;
    }

    private String createLockFile() throws IMException {
	// A null lock path aborts the delete before the StoreState is modified.
	String lockFile = new Lock("r_" + m_study, "#SYSTEM#").breakLock();
	if (lockFile == null) {
	    throw new IMException(
		    "Could not create study lock for passing study ownership");
	}
	return lockFile;
    }
    
    void removeAllReferences() {
	// remove all referrers from every OBJECTFILE of the study, and from its
	// STUDYDB and STUDYDIR reference counters
    
	String[] files = new File(IMEnvBase.getEnv("REFCOUNT_VAR")+"/OBJECTFILE/"+DirHash.getHashed(m_study)).list();
	// The study's OBJECTFILE counters are found by listing its hashed directory; entries that do
	// not load are skipped.
	if (files != null) {
	    for (String f : files) {
		Helper.DEBUG("StudyRemover", "remove OBJECTFILE references from "+m_study+" / "+f);
		ReferenceCounter rc = new ReferenceCounter("OBJECTFILE", m_study+"/"+f);
		if( rc.load() )
		    rc.removeAllReferrers();
	    }
	}
	ReferenceCounter rc = new ReferenceCounter("STUDYDB", m_study);
	if( rc.load() ) {
	    Helper.DEBUG("StudyRemover", "remove STUDYDB references from "+m_study);
	    rc.removeAllReferrers();
	}
	rc = new ReferenceCounter("STUDYDIR", m_study);
	if( rc.load() ) {
	    Helper.DEBUG("StudyRemover", "remove STUDYDIR references from "+m_study);
	    rc.removeAllReferrers();
	}
    }
}
