/*
 * Decides which prior studies of a patient to fetch and starts their retrieval. getPriorResult
 * combines the fields from the retrieve config with mandatory fields and builds a RelevantResult
 * over table parameters built here. doRetrieve walks that result and, per record source, gathers
 * archive requests, starts query/retrieve jobs or schedules unaging. Staging state is read from
 * StoreState and ReferenceCounter so that staged studies are not fetched again. getFields and
 * getSorts read field and sort choices from the request, and the UnageMode enum maps config values
 * to modes.
 */
package mellevex.jsputil;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PriorToolbox {

    static Syslog m_Logger = null;
    static {
        m_Logger = new Syslog("PriorToolbox",0, IMEnvBase.getEnv("LOG_FACILITY"));
    }

    /**
     * Shared config reader, refreshed through checkAndLoad on each getPriorResult call before its
     * configuration is read.
     */
    public static PriorRetrieveConfigReader m_retrieveConfigReader = new PriorRetrieveConfigReader(IMEnvBase.getEnv("PRIOR_VAR") + "/priorretrieve.cfg");

	public static boolean startRetrieveFromArchive(IMSession imSession, IMScriptContext scriptContext, Properties props) {
		ArchiveRetrieve ar = new ArchiveRetrieve(imSession, scriptContext, null, imSession.regRights.indexOf("A")>-1);
		// Success means getStudies returned null. Admin rights ("A" in regRights) are passed on to
		// ArchiveRetrieve.
		return (null==ar.getStudies(props));
	}

	public static boolean isStagedArchive(String styi) {
		StoreState mainState = new StoreState(styi);
        try {
            // A failed load is ignored, so the attribute falls back to "None" and the study counts
            // as not staged.
            mainState.load();
        } catch (IMException impossible) {}
		return "Staged".equals(mainState.getAttribute("StageState","None"));
	}

	public static boolean isStagedQR(String styi) throws IOException {
		ReferenceCounter ref = new ReferenceCounter("STUDYDIR", styi);
        ref.load();
        boolean exists = false; 
        for(Enumeration e = ref.referrers(); e.hasMoreElements(); ) {
        	String referrer = (String)e.nextElement();
        	// Any referrer of the form qr_<name>_get counts, whatever the source. The other
        	// overload checks only qr_<source>_get.
        	if (referrer.startsWith("qr_") && referrer.endsWith("_get")) {
        		exists = true;
        		break;
        	}//if
            
        }//for
        return exists;
	}

    public static boolean isStagedQR(String styi, String source) {
		ReferenceCounter ref = new ReferenceCounter("STUDYDIR", styi);
        ref.load();
		return ref.containsReferrer("qr_" + source + "_get");
    }

	public static boolean startRetrieveFromQR(String source, String styi, IMSession imSession, IMScriptContext scriptContext) {
		boolean isAdmin = imSession.regRights.indexOf("A")>-1;
        try{
            // Confirms that the source device offers the ARtv service. If no row matches, the
            // method returns false; if the lookup throws, it is only logged and retrieval goes on.
            String query = "select DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=? and SERVICE='ARtv'";
            try (PreparedStatement prepQ = IMEnv.getDB().prepareStatement(query)) {
            prepQ.setString(1, source);
            ResultSet resS = prepQ.executeQuery();
            boolean isRet = resS.next();
            if (!isRet){
                resS.close();
                m_Logger.syslog(3, "Image server not found ");
                return false;
            }
            else resS.close();
            }
        }catch (Throwable e){
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [1] " + e.toString());
        }

		// Non-admin users get true without a new retrieve when this source already staged the
		// study, while admins always retrieve again.
		if (isStagedQR(styi, source) && !isAdmin) {
			return true;
        }

		try {
			QRToolbox.retrieveStudy(scriptContext, styi, "SELF", source, null, imSession.regID);
            return true;
		} catch (IMGeneralException e) {
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [2] " + e.getMessage());
			return false;
		}//catch
	}

    /*
     * getFields retrieves the fields selected by the user in the cFields parameter
     */
    public static String[] getFields(IMRequest imRequest)
    {
        String defaultFields[] = {"DATE","PANM","STAT","MODY","DSCR","PHRF","PHRD","SYUI","NIMG"};
        if(imRequest==null)
            return defaultFields;
        String fields[] = imRequest.getVals("cFields");
        if(fields==null)
            return defaultFields;
        // The cFields values are expanded by TableParams.decomposeFields. If there is no request
        // or no cFields, the nine default columns are used.
        return TableParams.decomposeFields(fields);
    }

    public static String[] getSorts(IMSession session, String defVal[])
    {
        IMRequest imRequest = session.imRequest;
        String cTabParams = imRequest.getVal("cTableParams");
        // Sorts come from cTableParams, or from cBack when that is absent. With neither, defVal is
        // returned.
        if(cTabParams==null) {
            cTabParams = imRequest.getVal("cBack");
            if(cTabParams==null)
                return defVal;
        }

        String sortsStr = null;
        String sortsParam = "cSorts=";
        int forStart = cTabParams.indexOf(sortsParam);
        // Without an inline cSorts= entry, the sorts are taken from a stored context named by
        // cContext=. With neither entry, defVal is returned.
        if(forStart==-1) {
            String cContexParam = "cContext=";
            int forCxtStart = cTabParams.indexOf(cContexParam);
            if(forCxtStart==-1) {
                return defVal;
            } else {
                // the sorts are read from the stored context
                forCxtStart += cContexParam.length();
                int forContexEnd = cTabParams.indexOf('&', forCxtStart);
                String context;
                if(forContexEnd==-1) {
                    context = cTabParams.substring(forCxtStart);
                } else {
                    context = cTabParams.substring(forCxtStart, forContexEnd);
                }
                IMRequest conRequest = new IMRequest(session);
                conRequest.loadContext(context);
                sortsStr = conRequest.getVal("cSorts");
            }
        } else {
            forStart += sortsParam.length();
            // The value runs up to the next '&' or the end of the string. For example,
            // "cSorts=d_DATE,u_PANM&cPage=1" gives "d_DATE,u_PANM".
            int forEnd = cTabParams.indexOf('&',forStart);
            if(forEnd==-1) {
                sortsStr = cTabParams.substring(forStart);
            } else {
                sortsStr = cTabParams.substring(forStart,forEnd);
            }
        }

        StringTokenizer sorts = null;
        try {
            // Any failure to decode, including a null sortsStr from a context that has no cSorts,
            // gives defVal.
            sorts = new StringTokenizer(Helper.URLDecode(sortsStr), ",");
        } catch (Throwable t) {
            return defVal;
        }//catch

        String sortsArr[] = new String[sorts.countTokens()];
        // The tokens split on commas, so the example gives ["d_DATE","u_PANM"].
        for(int i=0; i<sortsArr.length; i++)
            sortsArr[i] = sorts.nextToken();
        return sortsArr;
    }

    /**
     * Creates TableParams object for reviewing prior studies
     */
    public static TableParams createTableParams(IMSession imSession)
    {
        if(imSession.imRequest==null) {
            try {
                // A failure to create the request is ignored. imRequest may then stay null, in
                // which case getFields supplies the default fields.
                imSession.createIMRequest(false);
            } catch(IMContextException e) {}
        }
        String fields[] = getFields(imSession.imRequest);
        String sort[] = {"d_DATE",};
        String extraParams[] = { "cStudy", "cRelevName", "cLocalOnly", "cOpenSingle", "cBack" };
        // The defaults are first page, 20 rows, sort d_DATE, and the chosen fields. The extra
        // parameters listed are carried along with the table state.
        RelevantTableParams tblParams = new RelevantTableParams(imSession.imRequest);
        tblParams.setDefaultFields(fields);
        tblParams.setDefaultSort(sort);
        tblParams.setDefaultPage(1);
        tblParams.setDefaultPageSize(20);
        tblParams.setExtraParams(extraParams);
        return tblParams;
    }

    public static TableParams createRelevantTableParams(IMSession imSession)
    {
        TableParams tablep = createTableParams(imSession);
        // Unlike createTableParams, this sets the active sort as well as the default one.
        tablep.setSort(new String[] {"d_DATE"});
        return tablep;
    }

    public static RelevantResult getPriorResult(IMSession session, String sstyiuid, TableParams tablep, int mode, String[] mandFields, boolean localOnly)
    {
        m_retrieveConfigReader.checkAndLoad();
        PriorRetrieveConfig retrieveConfig = (PriorRetrieveConfig) m_retrieveConfigReader.getConfiguration();

        // The set removes duplicates between the config fields and mandFields. Field order then
        // follows the HashSet, not the inputs.
        Set fields = new HashSet();
        fields.addAll(Arrays.asList(retrieveConfig.getFields()));
        if (mandFields != null){
            fields.addAll(Arrays.asList(mandFields));
        }
        if(tablep==null) {
            tablep = createTableParams(session);
        }
        RelevantResult res = new RelevantResult(retrieveConfig.getFieldManager(), tablep, mode,
                (String[]) fields.toArray(new String[0]), session, sstyiuid, session.regID, localOnly);
        return res;
    }

    public static RelevantResult getPriorResultForAutoRetrieve(IMSession session, String sstyiuid)
    {
        // Uses default table parameters, mode 2 and no extra fields, and does not limit the search
        // to local studies.
        return getPriorResult(session, sstyiuid,null,2,null,false);
    }


    public static boolean doRetrieve(IMSession session, IMScriptContext scriptContext, String sstyi, RelevantResult res)
    {
        // A null regRights is replaced with "S" before the retrieve manager and QR calls read it.
        if (session.regRights == null)
            session.regRights = "S";

        PriorRetrieveManager.SinglePriorRetrieveManager pretr = PriorRetrieveManager.createSingleRetrieveManager(session, sstyi); 
        pretr.process(res, session);
        boolean allStarted = true;
        Properties arcRequest = new Properties();
        while(res.next()) {
        	String source = res.getRecordSource();
        	String styi = res.getValue("SYUI");
        	
        	boolean isObsolete = false;
        	try {
        		// A failed obsolescence check counts as not obsolete, so the study can still be
        		// retrieved.
        		isObsolete = ObsolescenceInfo.isStudyObsolete(styi);
        	} catch (Throwable t) {
        	}
        	
            if (!isObsolete && pretr.isAutoRetrieveStudy(styi))
            {
        		String device = res.getValue("RSRC");
                // ARCHIVE studies are collected into one batch request that maps UID to device. QR
                // studies are started one by one, and LOCAL studies are unaged.
                if ("ARCHIVE".equals(source)) {
                	if (!isStagedArchive(styi)) {
                		arcRequest.setProperty(styi, device);
                	}
                } else if ("QR".equals(source)) {
            		try{
            			if (!isStagedQR(styi))
            				allStarted = startRetrieveFromQR(device, styi, session, scriptContext) && allStarted; 
            		}catch(IOException e){
            			Helper.DEBUG("PriorToolbox.doRetrieve", Helper.throwable2String(e));
            		}
                } else if ("LOCAL".equals(source)) {
                	scheduleUnAge(scriptContext, styi, null);
                }//else
            }//if isAutoRetrieveStudy
        }//while
        // The archive batch goes out only if something was collected. The same call-first ordering
        // keeps earlier failures.
        if (!arcRequest.isEmpty()) 
        	allStarted = startRetrieveFromArchive(session, scriptContext, arcRequest) && allStarted; 
        return allStarted;
    }

    public static enum AutoRetrieveStatus {
    	NOT_IN_DB,
    	NO_AUTORETRIEVE,
    	DO_AUTORETRIEVE
    }
    
    public static AutoRetrieveStatus checkStudyStatus(String styiuid) throws SQLException {
        IMEnv.debugLog("AutoRetrieve: check Status for "+styiuid);
        int status = 0;
        try{
        	// The threshold is read from the prior-order config with a default of 0, and a parse
        	// failure also leaves 0. For example, threshold 3 and MAINST 2 give NO_AUTORETRIEVE.
        	status = Integer.parseInt(IMEnv.getConfigProperty(IMEnvBase.getEnv("PRIOR_ORDER_CFG"),"RetrievePriorOrderStatus","0"));
        }catch(Throwable deverror){}
        // Only rows whose Dcstudy_D is 'no' count. A missing row gives NOT_IN_DB.
        String sqlS = "select MAINST from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=? and Dcstudy_D='no'";
        try (PreparedStatement prepQ = IMEnv.getDB().prepareStatement(sqlS)) {
        prepQ.setString(1, styiuid);
        ResultSet rs = prepQ.executeQuery();
        if (!rs.next()) {
            rs.close();
            return AutoRetrieveStatus.NOT_IN_DB;
        }
        int mst = rs.getInt("MAINST");
        rs.close();
        if (mst<status) {
            IMEnv.debugLog("AutoRetrieve: Prior Retrieve should not be started for "+styiuid+" ["+status+"]");
            return AutoRetrieveStatus.NO_AUTORETRIEVE;
        }
        IMEnv.debugLog("AutoRetrieve: start Prior Retrieve for "+styiuid+" ["+status+"]");
        return AutoRetrieveStatus.DO_AUTORETRIEVE;
        }
    }
    
	public static void startAutoretrieving(IMScriptContext context, String styi, StoreState studyState) throws IMException {
		if (studyState == null) {
			studyState = new StoreState(styi);
			studyState.load();
		}//if
		// Studies that were already retrieved or came from QR are not retrieved again.
		if ("yes".equals(studyState.getAttribute("Retrieved")) || "yes".equals(studyState.getAttribute("FromQR")))
		{
			return;
		}//if
		
		// The UID is placed in double quotes on the task command line, so a UID containing '"' is
		// rejected.
		if (!isQuotableArgument(styi)) {
			m_Logger.syslog(3, "Invalid study UID for auto retrieve");
			return;
		}//if
		// ProcessMode comes from the study state, or else from self.rec, defaulting to "Process".
		// Outside Database mode an "autoretrieve" reference is added to STUDYDB for the study.
		if (!"Database".equals(studyState.getAttribute("ProcessMode", IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec","ProcessMode","Process"))))
			ReferenceCounter.addReference("STUDYDB", styi, "autoretrieve");
        String args = " -s \"" + styi + "\"";
		context.createChildTask("AUTO_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME"))+".AutoRetrieve" +args, "class");
    }//startAutoretrieving
    
	/**
	 * Runs the UnAgeStudy class for the given study, with the device as parameter.
	 * @param scriptContext - the script context that must be used to execute the UnAgeStudy class
	 * @param studyUID - the UID of the study that should be unaged
	 * @param dest - the calling device name, or null
	 */
    public static void scheduleUnAge(IMScriptContext scriptContext, String studyUID, String dest) {
        // A null dest passes this check and just leaves out the -d option.
        if (!isQuotableArgument(studyUID) || !isQuotableArgument(dest)) {
            m_Logger.syslog(3, "Invalid argument for UnAgeStudy");
            return;
        }//if
        StringBuilder cmd = new StringBuilder(256);
        cmd.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME")));
        cmd.append(".UnAgeStudy");
        // The result looks like <PRIOR_HOME path>.UnAgeStudy -s "1.2.3" -d "DEV", run as a class
        // child task.
        cmd.append(" -s \"").append(studyUID).append("\"");
        if(dest!=null) {
            cmd.append(" -d \"").append(dest).append("\"");
        }//if
        scriptContext.createChildTask("UNAGE_STUDY",
                                      cmd.toString(),
                                      "class");
    }

    /**
     * Checks that a value can be placed inside a double-quoted task argument.
     */
    private static boolean isQuotableArgument(String value) {
        // True for null or for any string without a double quote.
        return value == null || value.indexOf('"') < 0;
    }
    
    public static java.lang.Boolean rmiScheduleUnAge(
    	RMISubstitute.RMIContext rmiContext,
    	IMScriptContext scriptContext,
    	String studyUID
    ) {
        // The RMI caller's device becomes the -d argument. TRUE is returned even when the
        // arguments are rejected.
        scheduleUnAge(scriptContext, studyUID, rmiContext.getCallerDevice());
        return Boolean.TRUE;    	
    }

    /**
     * ENUM of the possible unage modes.
     */
    public static enum UnageMode {
        NONE("none", "UNAGE_MODE_NONE"),

        LRU_ONLY("lruonly", "UNAGE_MODE_LRU_ONLY"),

        SYSTEM("system", "UNAGE_MODE_SYSTEM");

        /**
         * The value in the properties files.
         */
        String configValue;

        /**
         * The name of the string resource, key of the corresponding text in the properties file.
         */
        String msgResource;

        /**
         * The default value. This is the {@link #LRU_ONLY} mode.
         */
        static UnageMode defaultValue = LRU_ONLY;

        /**
         * Constructor.
         * @param sConfigValue - value read from the properties file.
         * @param sMsgResource - the name of the string resource, key of the corresponding text in the properties file
         */
        UnageMode(String sConfigValue, String sMsgResource) {
            configValue = sConfigValue;
            msgResource = sMsgResource;
        }

        /**
         * The value in the properties files.
         */
        public String getConfigValue() {
            return configValue;
        }

        /**
         * Name of the string resource, key of the corresponding text in the properties file
         */
        public String getMessageResource() {
            return msgResource;
        }

        /**
         * Find the element of the ENUM that corresponds to the property value. If the value does not have corresponding entry in the ENUM, the default value is returned.
         * @see #defaultValue 
         * @param configValue - value that is read from the properties file
         * @return ENUM element that represents the property file value.
         */
        static public UnageMode fromConfig(String configValue) {
            // Matching ignores case, so "SYSTEM" gives SYSTEM. Null or an unknown value such as
            // "foo" gives LRU_ONLY.
            if(configValue == null)
                return defaultValue;
            for (UnageMode t : values()) {
                if (configValue.equalsIgnoreCase(t.getConfigValue()))
                    return t;
            }//for
            return defaultValue;
        }
    }  //enum UnageMode
}
