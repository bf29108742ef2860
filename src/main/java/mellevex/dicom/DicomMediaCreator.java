/*
 * Builds DICOM media images for a set of studies, as an ISO or, for card and USB media, a ZIP.
 * start() creates a per-session directory, writes info.txt and a sessionparams property file, and
 * then starts a MediaCreatorThread with this object. run() gathers the study files and then runs
 * createcd.sh over the session directory. Gathering is local when this device holds the images:
 * each selected file is converted into a numbered file under studies/<uid>. On a database-only
 * device, one RemoteStudyCollector thread is started per owning hub, and rmiCollectStudies and
 * rmiGetCollectStatus serve that request on the hub side. Progress is reported through the marker
 * files collect.done and cdimage.done, which hold DONE or an ERROR line.
 */
package mellevex.dicom;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.CDBurnToolbox;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.StreamRedirecter;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class DicomMediaCreator extends DicomMediaSession {

    /**
     * SOP class UID used to find the study's PbR object in the object table; when one exists, its
     * file is passed to every convert call through --pbr-file.
     */
    static final String PBR_CLASS_UID = "1.2.826.0.1.3680043.2.93.1.0.1";

    /**
     * Maps each study instance UID to the subset to put on the media (the whole study, or chosen
     * series and objects). The TreeMap keeps keys sorted, so info.txt and collection go through
     * the studies in a fixed order. check() may remove entries.
     */
    TreeMap<String, StudySubSet> m_studies;
    boolean m_addViewer;
    /**
     * AUTO, TRUE or FALSE. It controls whether reports are added to subsets, how SR files are
     * prefixed, and whether REPORT.PDF is generated.
     */
    IncludeReports m_includeReports;
    /**
     * CF, MMC, SD and USB give a zip extension and anything else gives iso; the value is also
     * passed to createcd.sh as -t.
     */
    String m_mediaType;
    /**
     * JPEG, JP2K and AsIs each select their own convert flags, and any other value gets +te.
     * collectLocalStudies may rewrite it to AsIs before run() passes it to createcd.sh.
     */
    String m_compression;
    String m_user;
    /**
     * Second user whose attachment access is checked as well; passed to createcd.sh as -U and
     * stored as ProfileUser.
     */
    String m_profileUser;
    Logger m_logger;
    /**
     * Raw coercion rule text. It stays in memory until collectLocalStudies writes it to
     * m_coercionFile.
     */
    String m_coercionRules;
    /**
     * Stays null until collectLocalStudies writes the rules, so convert and generateBlueLineSRs
     * get --coerce only after that step.
     */
    File m_coercionFile;

    /**
     * Local constructor. The session id is the current milliseconds plus a counter, so two
     * sessions created in the same millisecond still get different ids. Nothing is written to disk
     * until start().
     */
    public DicomMediaCreator(String user, TreeMap<String, StudySubSet> studies, String mediaType, String compression, boolean addViewer, IncludeReports includeReports) {
        super(System.currentTimeMillis() + "." + Helper.getCounter());
        m_context = null;
        m_user = user;
        m_studies = studies;
        m_addViewer = addViewer;
        m_includeReports = includeReports;
        m_mediaType = mediaType;
        m_compression = compression;
        m_profileUser = null;
        m_sessionProperties = new IMProperties();
        m_logger = new Logger();
        m_coercionRules = null;
        m_coercionFile = null;
    }

    /**
     * Remote-side constructor. It rebuilds the settings from the properties sent by the requesting
     * server, marks the session Remote and writes them straight away to sessionparams in this
     * session's directory.
     */
    protected DicomMediaCreator(RMISubstitute.RMIContext context, String id, TreeMap<String, StudySubSet> studies, IMProperties properties) {
        super(context, id);
        m_sessionProperties = properties;
        m_studies = studies;
        m_addViewer = "true".equals(properties.getProperty("AddViewer"));
        m_includeReports = IncludeReports.AUTO;
        // valueOf throws on a null or unknown name; that throw is swallowed, so a missing
        // IncludeReports property leaves the AUTO default.
        try {
            m_includeReports = IncludeReports.valueOf(properties.getProperty("IncludeReports"));
        } catch (Throwable t) {
        }
        m_compression = properties.getProperty("Compression");
        m_user = properties.getProperty("User");
        m_profileUser = properties.getProperty("ProfileUser");
        m_sessionProperties.setProperty("Remote", "true");
        m_sessionProperties.recWrite(new File(m_sessionDir, "sessionparams").getAbsolutePath());
        m_logger = new Logger();
    }

    public void setProfileUser(String disclosingUser)
    {
        m_profileUser = disclosingUser;
    }

    public void setCoercionRules(String rules)
    {
        m_coercionRules = rules;
    }

    /**
     * For example, "USB" gives "zip", while null or any unlisted type gives "iso".
     */
    public String getExtension() {
        String ext = "iso";
        if ("CF".equals(m_mediaType) || "MMC".equals(m_mediaType) || "SD".equals(m_mediaType) || "USB".equals(m_mediaType)) {
            ext = "zip";
        }
        return ext;
    }

    /**
     * Writes one block per study that has a row in the study table. Studies without a row are
     * skipped without notice. The name is formatted by the PN display type, and the date by
     * joining STYDATE and STYTIME with "_" into the DA_TM form. A null patient id, modality or
     * accession number is written as an empty string.
     */
    void createTextInfoFile() throws SQLException, IOException {
        File file = new File(m_sessionDir, "info.txt");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write("DICOM CD content");
            writer.newLine();
            writer.newLine();

            String sql = "SELECT PNAME,MODALITY,PID,STYDATE,STYTIME,ACCNO FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?";
            try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
                for (String styuid : m_studies.keySet()) {
                    stmt.setString(1, styuid);
                    ResultSet set = stmt.executeQuery();
                    if (set.next()) {
                        String name = set.getString("PNAME");
                        name = IMType.getTypeFor("PN").displayText(name);
                        String pid = set.getString("PID");
                        String modality = set.getString("MODALITY");
                        String date = set.getString("STYDATE") + "_" + set.getString("STYTIME");
                        date = IMType.getTypeFor("DA_TM").displayText(date);
                        String accno = set.getString("ACCNO");

                        writer.write("Patient Name    : "); writer.write(name); writer.newLine();
                        writer.write("Patient ID      : "); writer.write(pid == null ? "" : pid); writer.newLine();
                        writer.write("Modality        : "); writer.write(modality == null ? "" : modality); writer.newLine();
                        writer.write("Study date      : "); writer.write(date); writer.newLine();
                        writer.write("Accession number: "); writer.write(accno == null ? "" : accno); writer.newLine();
                        writer.newLine();
                    }
                    set.close();
                }
            }
            writer.close();
        }
    }

    /**
     * Writes the ERROR line only when cdimage.done is absent, so a marker written earlier, DONE or
     * error, is never overwritten.
     */
    void checkAndCreateDoneFile(String error) throws IOException {
        File done = new File(m_sessionDir, "cdimage.done");
        if (done.exists()) {
            return;
        }
        FileWriter doneWriter = new FileWriter(done);
        doneWriter.write("ERROR: " + error + "\n");
        doneWriter.close();
    }

    /**
     * Writes a header to session.log, gathers the studies, and then runs createcd.sh, copying its
     * stdout into the same log. The outcome goes into cdimage.done: DONE on exit code 0, otherwise
     * an ERROR line. If gathering fails, the script never runs.
     */
    void run() throws IOException, SQLException, InterruptedException, IMException {
        File log = new File(m_sessionDir, "session.log");
        final FileWriter writer = new FileWriter(log);
        try {
            Process p = null;
            String date = null;

            // The timestamp is split after its first eight characters and the two parts are joined
            // with "_", giving the DA_TM form that IMTypeDA_TM formats. Any failure falls back to
            // the separated date-time format.
            try {
                String ld = Helper.longToDateTime(System.currentTimeMillis());
                ld = ld.substring(0, 8) + "_" + ld.substring(8);
                date = new IMTypeDA_TM().displayText(ld);
            } catch (Throwable t) {
                date = Helper.longToDateTimeSeparated(System.currentTimeMillis());
            }

            writer.write("Burning CD for " + m_user + " at " + date + "\n");
            writer.flush();
            writer.write("Collecting studies\n");

            if (!collectStudies()) {
                checkAndCreateDoneFile("Collecting studies failed");
                return;
            }

            String mediaId = CDBurnToolbox.genMediaID();

            // Arguments for createcd.sh. -v, followed by -p with the product prefix only when that
            // prefix is non-empty, is added only when a viewer was requested. -U is added only
            // when a profile user is set.
            Vector<String> command = new Vector<String>();
            command.add(IMEnvBase.getEnv("HOME") + "/component/cd/createcd.sh");
            command.add("-d"); command.add(m_sessionDir.getAbsolutePath());
            if (m_addViewer) {
                command.add("-v");
                String prodType = DicomSrvToolbox.getProductTypePrefix();
                if (prodType != null && prodType.length() > 0) {
                    command.add("-p");
                    command.add(prodType);
                }
            }
            command.add("-t"); command.add(m_mediaType);
            command.add("-c"); command.add(m_compression);
            command.add("-u"); command.add(m_user);
            if (m_profileUser != null) {
                command.add("-U"); command.add(m_profileUser);
            }
            command.add("-i"); command.add(mediaId);
            command.add("-m"); command.add("MEDIA_SECRET_PLACEHOLDER");

            Helper.DEBUG(Helper.toString(command));
            p = Runtime.getRuntime().exec(command.toArray(new String[0]));
            
            // Stderr is drained on its own thread while this thread reads stdout, so neither pipe
            // fills up and stalls the script.
            StreamRedirecter redirErr = new StreamRedirecter(p.getErrorStream());
            redirErr.start();
            
            InputStream is = p.getInputStream();
            // Copies stdout in chunks of up to 2048 bytes, flushing after each so the log shows
            // progress while the script runs. On any failure the process is destroyed and the
            // error is rethrown as an IOException.
            try {
                int r = 0;
                byte[] buf = new byte[2048];
                while (-1 != (r = is.read(buf))) {
                    writer.write(new String(buf, 0, r));
                    writer.flush();
                }
                writer.close();
            } catch (Throwable thr) {
                if (is != null) {
                    is.close();
                }
                p.destroy();
                throw new IOException("Error at DicomMediaCreator: " + Helper.throwable2String(thr));
            }
            if (is != null) {
                is.close();
            }

            // waitFor is called only after stdout has reached end of stream. A failure while
            // writing the DONE marker is ignored.
            if (p.waitFor() == 0) {
                Syslog.debugLog("Creating DICOM media completed");

                File done = new File(m_sessionDir, "cdimage.done");
                try {
                    FileWriter doneWriter = new FileWriter(done);
                    doneWriter.write("DONE\n");
                    doneWriter.close();
                } catch (IOException e) {
                }
            } else {
                Syslog.debugLog("Creating DICOM media failed");

                checkAndCreateDoneFile("Creating DICOM media failed");
            }
            p.destroy();
        } finally {
            writer.close();
        }
    }

    /**
     * Removes from studies every whole-study entry whose UID has no row in the study table, and
     * adds a message to errors for each one. Subset entries are not checked. Removal goes through
     * the iterator, so the map can change while it is being walked.
     */
    public static void check(TreeMap<String, StudySubSet> studies, Vector<String> errors) throws SQLException {
        Iterator<String> it = studies.keySet().iterator();
        while (it.hasNext()) {
            String studyId = it.next();
            if (studies.get(studyId).includeEntireStudy()) {
                String sql = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID='" + Helper.sqlEncode(studyId) + "'";
                try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
                    ResultSet set = stmt.executeQuery();
                    if (!set.next()) {
                        errors.add("Study " + studyId + " does not exist");
                        it.remove();
                    }
                    set.close();
                }
            }
        }
    }

    /**
     * Builds an IN query over all study ids, creates the session directory, writes info.txt and
     * sessionparams, and then starts the creator thread. m_studies must not be empty: with no ids,
     * quotedIds.substring(1) throws StringIndexOutOfBoundsException.
     */
    public void start() throws IOException, SQLException {
        StringBuilder study_constr = new StringBuilder(256 + m_studies.size() * 64);
        study_constr.append("select STYIUID, NUMOFOBJ from ").append(IMEnvBase.getEnv("STUDYTBL")).append(" where STYIUID IN (");

        StringBuilder quotedIds = new StringBuilder(m_studies.size() * 64);
        StringBuilder studyList = new StringBuilder(m_studies.size() * 64);
        // For ids a and b, quotedIds becomes ",'a','b'" and studyList becomes "|a|b". substring(1)
        // then drops the leading separator, giving "'a','b'" for the query and "a|b" for the
        // Studies property.
        for (String id : m_studies.keySet()) {
            quotedIds.append(",'").append(Helper.sqlEncode(id)).append("'");
            studyList.append("|").append(id);
        }
        study_constr.append(quotedIds.substring(1)).append(")");

        // mkdir creates only one level, so the parent of MEDIA_TEMP_DIR must already exist.
        if (!MEDIA_TEMP_DIR.exists()) {
            MEDIA_TEMP_DIR.mkdir();
        }
        m_sessionDir.mkdir();

        createTextInfoFile();

        m_sessionProperties.setProperty("Studies", studyList.substring(1));
        m_sessionProperties.setProperty("MediaType", m_mediaType);
        m_sessionProperties.setProperty("Compression", m_compression);
        m_sessionProperties.setProperty("Extension", getExtension());
        m_sessionProperties.setProperty("AddViewer", "" + m_addViewer);
        m_sessionProperties.setProperty("IncludeReports", m_includeReports.name());
        m_sessionProperties.setProperty("User", m_user);

        long curtime = System.currentTimeMillis();
        m_sessionProperties.setProperty("Date", Helper.longToDate(curtime));
        m_sessionProperties.setProperty("Time", Helper.longToTime(curtime));

        if (m_profileUser != null) {
            m_sessionProperties.setProperty("ProfileUser", m_profileUser);
        }
        m_sessionProperties.setProperty("StudyCount", "" + m_studies.size());

        // Each study's object count is stored as study_<uid> and added to ObjectCount.
        // collectRemoteStudies later copies these per-study counts into collectInfo. Studies
        // missing from the table add nothing.
        int objCount = 0;
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(study_constr.toString())) {
            ResultSet set = stmt.executeQuery();
            while (set.next()) {
                String studyId = set.getString("STYIUID");
                int n = set.getInt("NUMOFOBJ");
                m_sessionProperties.setProperty("study_" + studyId, "" + n);
                objCount += n;
            }
            set.close();
        }
        // Server records this server's id. collectLocalStudies compares it with the local id to
        // tell whether it runs on the requesting server or for another one.
        m_sessionProperties.setProperty("Server", DotcomConfig.selfId());
        m_sessionProperties.setProperty("ObjectCount", "" + objCount);
        m_sessionProperties.recWrite(m_sessionDir.getAbsolutePath() + "/sessionparams");

        new MediaCreatorThread(this).start();
    }

    /**
     * Creates the session directory when it is absent, since the remote-side path reaches here
     * without start(). It then opens collect.log and collects locally unless this device is
     * database-only. Any Throwable is logged and gives false, and the log is closed in every case.
     */
    boolean collectStudies() throws IOException, IMException {
        if (!m_sessionDir.exists()) {
            if (!MEDIA_TEMP_DIR.exists()) {
                MEDIA_TEMP_DIR.mkdir();
            }
            m_sessionDir.mkdir();
        }

        m_logger.openlog(new File(m_sessionDir, "collect.log"));
        try {
            if (!DotcomConfig.selfDevice().isDbOnly()) {
                return collectLocalStudies();
            } else {
                return collectRemoteStudies();
            }
        } catch (Throwable t) {
            m_logger.log("E: Exception cought");
            m_logger.log(Helper.throwable2String(t));
        } finally {
            m_logger.close();
        }
        return false;
    }

    /**
     * Runs convertreport.sh -S <studyId> and returns true only on exit code 0; prepareStudyFiles
     * abandons the study when this fails.
     */
    static boolean convertLegacyReports(String studyId) {
        String[] cmd = new String[3];
        cmd[0] = IMEnv.getEnv("SR_HOME") + "/convertreport.sh";
        cmd[1] = "-S";
        cmd[2] = studyId;

        RunCommandResult result = Helper.runCommandEx(cmd, null);
        return result.getExitCode() == 0;
    }

    /**
     * Puts a space before each element, so [a, b] gives " a b"; the result is used only for log
     * lines.
     */
    static String cmd2String(Vector<String> cmd) {
        StringBuilder str = new StringBuilder(1024);
        for (String s : cmd) {
            str.append(" ").append(s);
        }
        return str.toString();
    }

    /**
     * Returns the FNAMEs of the study's attachment objects whose document type the user cannot
     * view in the thumbnail panel. When the profile user differs from the user, that profile
     * user's access is checked too. Access is cached per doctype, so each doctype is looked up
     * once per call, and a null doctype is treated as "".
     */
    HashSet<String> getRestrictedAttachments(String studyId) throws SQLException, IOException {

        HashSet<String> attachments = new HashSet<String>();
        HashMap<String, AttachmentManager.ACCESS> access_by_doctype = new HashMap<String, AttachmentManager.ACCESS>();

        String clause = IMTypeATNM.isAttachmentClause();
        String sql = "SELECT DISTINCT FNAME, DOCTYPE from " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID='" + Helper.sqlEncode(studyId) + "' AND " + clause;

        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
            ResultSet set = stmt.executeQuery();
            while (set.next()) {
                String fname = set.getString("FNAME");
                String doctype = set.getString("DOCTYPE");
                if (doctype == null) {
                    doctype = "";
                }
                AttachmentManager.ACCESS ac = access_by_doctype.get(doctype);
                if (ac == null) {
                    // The profile user is asked only when the user already has access, and the
                    // profile user's answer then replaces it. When the user is denied, the result
                    // is NO without asking the profile user.
                    ac = AttachmentManager.getAccess(doctype, m_user, AttachmentManager.LOCATION.THUMBNAILPANEL);
                    if (ac == AttachmentManager.ACCESS.NO) {
                        String doctypename = AttachmentManager.getDoctypeDisplayNameFromID(doctype);
                        if (doctypename == null) {
                            // When the id has no display name, the name of doctype "0" is used; it
                            // only appears in the log message.
                            doctypename = AttachmentManager.getDoctypeDisplayNameFromID("0");
                        }
                        m_logger.log("User '" + m_user + "' has no access to document type '" + doctypename + "' (" + doctype + ")");
                    } else if (m_profileUser != null && !m_profileUser.equals(m_user)) {
                        ac = AttachmentManager.getAccess(doctype, m_profileUser, AttachmentManager.LOCATION.THUMBNAILPANEL);
                        if (ac == AttachmentManager.ACCESS.NO) {
                            String doctypename = AttachmentManager.getDoctypeDisplayNameFromID(doctype);
                            if (doctypename == null) {
                                doctypename = AttachmentManager.getDoctypeDisplayNameFromID("0");
                            }
                            m_logger.log("User '" + m_profileUser + "' has no access to document type '" + doctypename + "' (" + doctype + ")");
                        }
                    }
                    access_by_doctype.put(doctype, ac);
                }
                if (ac == AttachmentManager.ACCESS.NO) {
                    attachments.add(fname);
                }
            }
            set.close();
        }

        for (String fname : attachments) {
            m_logger.log("No access to attachment file: " + fname);
        }

        return attachments;
    }

    /**
     * Converts the study's selected files into resultdir under new sequential names. With a
     * viewer, it also adds REPORT.PDF and a B0000001 study-open-information object. It returns
     * false at the first failure, and files already written stay in resultdir.
     */
    boolean prepareStudyFiles(String studyId, StudySubSet subset, File resultdir) throws SQLException, IOException {
        String studydir = RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), studyId);
        m_logger.log("Study Directory: " + studydir);

        if (studydir == null) {
            m_logger.log("E: " + studyId + " not found");
            return false;
        }
        File studyDir = new File(studydir);

        Collection restrictedAttachments = getRestrictedAttachments(studyId);

        // Only the first matching row is used as the PbR file.
        File pbrFile = null;
        String pbrFileStmt = "select FNAME from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" + Helper.sqlEncode(studyId) + "' AND SOPCLUID='" + PBR_CLASS_UID + "'";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(pbrFileStmt)) {
            ResultSet pbrFileRS = stmt.executeQuery();
            if (pbrFileRS.next()) {
                String s = pbrFileRS.getString("FNAME");
                if (s != null) {
                    pbrFile = new File(studyDir, s);
                }
            }
            pbrFileRS.close();
        }

        if (pbrFile == null) {
            m_logger.log("Has no PbR file");
        } else {
            m_logger.log("PbR: " + pbrFile.getName());
        }
        if (!convertLegacyReports(studyId)) {
                m_logger.log("E: Could not convert legacy report of " + studyId);
            return false;
        }

        // The TreeSet orders files by path, so numbering is repeatable, and a file chosen both
        // through its series and as an object is kept only once.
        TreeSet<File> files = new TreeSet<File>();

        // For a whole study, every regular file in the directory is taken, whether or not it is in
        // the object table; subdirectories are logged and skipped.
        if (subset.includeEntireStudy()) {
            File[] objFiles = studyDir.listFiles();
            if (objFiles == null) {
                m_logger.log("E: Could not list study directory " + studydir);
                return false;
            }
            for (File f : objFiles) {
                if (!f.isFile()) {
                    m_logger.log("Skipping " + f.getName());
                    continue;
                }
                files.add(f);
            }
        } else {
            // For a subset, files come from the chosen series and the chosen objects. Report
            // objects, matched by the PbR report or dictation SOP class or by an FNAME starting
            // with SR, are added only when IncludeReports is TRUE, so AUTO adds none here.
            if (!subset.getSeries().isEmpty()) {
                String sql = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID='" + Helper.sqlEncode(studyId) + "' AND SERIUID=?";
                PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                for (String serieId : subset.getSeries()) {
                    stmt.setString(1, serieId);
                    ResultSet set = stmt.executeQuery();
                    while (set.next()) {
                        files.add(new File(studydir, set.getString("FNAME")));
                    }
                    set.close();
                }
                stmt.close();
            }
            
            if (!subset.getObjects().isEmpty()) {
                String sql = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID='" + Helper.sqlEncode(studyId) + "' AND SOPIUID=?";
                PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                for (String objectId : subset.getObjects()) {
                    stmt.setString(1, objectId);
                    ResultSet set = stmt.executeQuery();
                    while (set.next()) {
                        files.add(new File(studydir, set.getString("FNAME")));
                    }
                    set.close();
                }
                stmt.close();
            }

            if (m_includeReports == IncludeReports.TRUE) {
                String sql = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID='" + Helper.sqlEncode(studyId) + "' AND ( SOPCLUID IN ('" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "','" + IMEnvBase.getEnv("PBDICTATION_SOPCLASS") + "' )" + " OR FNAME like 'SR%' )";
                try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
                    ResultSet set = stmt.executeQuery();
                    while (set.next()) {
                        files.add(new File(studydir, set.getString("FNAME")));
                    }
                    set.close();
                }
            }
        }

        boolean hasReport = false;

        // index grows only for files that are converted, because excluded attachments continue
        // before index++. For example, if the second kept file is an SR file and reports are not
        // FALSE, it becomes R0000002; Pb files get P and all others get O.
        int index = 1;
        for (File file : files) {
            String namePrefix = "O";
            String name = file.getName();

            if (restrictedAttachments.contains(name)) {
                m_logger.log("Excluding File: " + name + " (user has no access to the attachment)");
                continue;
            }

            if (name.startsWith("Pb")) {
                namePrefix = "P";
            } else if (name.startsWith("SR")) {
                hasReport = true;
                // With IncludeReports FALSE, SR files are still converted but named S instead of
                // R, and hasReport is still set.
                namePrefix = (m_includeReports == IncludeReports.FALSE) ? "S" : "R";
            }

            Formatter format = new Formatter();
            format.format("%s%07d", namePrefix, index++);
            String newName = format.toString();
            format.close();

            m_logger.log("Preparing File: " + name + " -> " + newName);

            Vector<String> convertCmd = new Vector<String>();
            convertCmd.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert");
            // Convert flags by compression: JPEG adds +tj +fbe, JP2K adds +tl +fbe, AsIs adds
            // none, and any other value, null included, adds +te.
            if ("JPEG".equals(m_compression)) {
                convertCmd.add("+tj"); convertCmd.add("+fbe");
            } else if ("JP2K".equals(m_compression)) {
                convertCmd.add("+tl"); convertCmd.add("+fbe");
            } else if (!"AsIs".equals(m_compression)) {
                convertCmd.add("+te");
            }
            // +s is added only for R-named files, and only when the study has a PbR file.
            if (pbrFile != null) {
                if ("R".equals(namePrefix)) {
                    convertCmd.add("+s");
                }
                convertCmd.add("--pbr-file");
                convertCmd.add(pbrFile.getAbsolutePath());
            }
            if (m_coercionFile != null) {
                convertCmd.add("--coerce");
                convertCmd.add(m_coercionFile.getAbsolutePath());
            }
            convertCmd.add(file.getAbsolutePath());
            convertCmd.add(new File(resultdir, newName).getAbsolutePath());

            m_logger.log(cmd2String(convertCmd));
            // A non-zero exit from convert stops the whole study; the error text, when present, is
            // logged first.
            RunCommandResult result = Helper.runCommandEx(convertCmd.toArray(new String[convertCmd.size()]), null);
            if (result.getExitCode() != 0) {
                if (result.getError() != null) {
                    m_logger.log("E: " + result.getError());
                }
                m_logger.log("E: Could not convert : " + name);
                return false;
            }
            m_logger.flush();
        }

        // Without a viewer, neither REPORT.PDF nor the study-open information is produced.
        if (!m_addViewer) {
            // do not add the viewer
            return true;
        }

        // REPORT.PDF is generated only when reports are not FALSE and at least one kept file
        // started with SR; a failing script fails the study.
        if (m_includeReports == IncludeReports.FALSE || hasReport == false) {
            // no report generation
        } else {
            String[] attachReportScript = new String[] { IMEnv.getEnv("CASES_HOME") + "/printrepTask.sh", "-d", new File(resultdir, "REPORT.PDF").getAbsolutePath(), "-u", m_user, studyId };
            RunCommandResult result = Helper.runCommandEx(attachReportScript);
            if (result.getExitCode() != 0) {
                m_logger.log("E: Could not generate REPORT.PDF (command " + Helper.toString(attachReportScript) + " returned " + result.getExitCode() + "), error: " + result.getError());
                return false;
            }
        }

        File srfile = new File(resultdir, "bluelineSR");
        m_logger.log("Start Generating Study Open Information for study " + studyId);
        TreeSet<String> filenames = null;
        // A null filenames describes the whole study. Otherwise the set holds the selected file
        // names minus the restricted attachments.
        if (!subset.includeEntireStudy() || !restrictedAttachments.isEmpty()) {
            filenames = new TreeSet<String>();
            for (File f : files) {
                filenames.add(f.getName());
            }
            if (!restrictedAttachments.isEmpty()) {
                filenames.removeAll(restrictedAttachments);
            }
        }
        StudyToolbox.generateBlueLineSRs(studyId, filenames, srfile, pbrFile, m_coercionFile);
        m_logger.log("End Generating Study Open Information for study " + studyId);

        // The study-open file is converted into B0000001 with the same PbR and coercion options.
        // If conversion fails, the unconverted file is copied there instead, and srfile is deleted
        // afterwards on both paths.
        Vector<String> convertCmd = new Vector<String>();
        convertCmd.add(IMEnv.getEnv("UTILS_HOME") + "/bin/convert");
        if (pbrFile != null) {
            convertCmd.add("--pbr-file");
            convertCmd.add(pbrFile.getAbsolutePath());
        }
        if (m_coercionFile != null) {
            convertCmd.add("--coerce");
            convertCmd.add(m_coercionFile.getAbsolutePath());
        }
        convertCmd.add(srfile.getAbsolutePath());

        File openInfoFile = new File(resultdir, "B0000001");
        convertCmd.add(openInfoFile.getAbsolutePath());

        m_logger.log(cmd2String(convertCmd));
        RunCommandResult result = Helper.runCommandEx(convertCmd.toArray(new String[convertCmd.size()]), null);
        if (result.getExitCode() != 0) {
            m_logger.log("E: Could not convert Study Open Information file; copying");
            try {
                Helper.copy(srfile, openInfoFile);
            } catch (IOException e) {
                m_logger.log("E: Could not copy Study Open Information file; deleting");
                srfile.delete();
                return false;
            }
        }
        srfile.delete();

        m_logger.flush();

        return true;
    }

    /**
     * When the Server property names another server, Uncompressed is changed to AsIs before any
     * conversion. The coercion file is written before the loop so that prepareStudyFiles sees it.
     * A failed study sets success to false but the loop goes on, and collect.done gets DONE or
     * "ERROR: " at the end.
     */
    boolean collectLocalStudies() throws IOException {
        String hubName = m_sessionProperties.getProperty("Server");
        if (hubName != null && !hubName.equals(DotcomConfig.selfId())) {
            if ("Uncompressed".equals(m_compression)) {
                m_compression = "AsIs";
            }
            m_logger.log("Collecting studies for " + hubName + " (using compression: " + m_compression + ")");
        }

        boolean success = true;
        File studiesDir = new File(m_sessionDir, "studies");
        if (!studiesDir.exists()) {
            studiesDir.mkdir();
        }

        if (m_coercionRules != null) {
            m_coercionFile = new File(m_sessionDir, "coercion");
            FileWriter writer = new FileWriter(m_coercionFile);
            writer.write(m_coercionRules);
            writer.close();
        }

        try {
            for (String studyId : m_studies.keySet()) {
                File resultdir = new File(studiesDir, studyId);
                // Rejects ids that resolve outside the studies directory, such as "../x"; the
                // study is skipped and counted as a failure.
                if (!isInsideDirectory(studiesDir, resultdir)) {
                    success = false;
                    m_logger.log("E: Invalid study id: " + studyId);
                    continue;
                }
                if (!resultdir.exists()) {
                    resultdir.mkdir();
                }

                m_logger.log("Start preparing study: " + studyId);
                if (!prepareStudyFiles(studyId, m_studies.get(studyId), resultdir)) {
                    success = false;
                }
                m_logger.log("End preparing study: " + studyId);
            }
        } catch (SQLException e) {
            success = false;
            m_logger.log("E: " + e.getMessage());
            m_logger.log(Helper.throwable2String(e));
        } catch (IOException e) {
            success = false;
            m_logger.log("E: " + e.getMessage());
            m_logger.log(Helper.throwable2String(e));
        }

        File done = new File(m_sessionDir, "collect.done");
        FileWriter writer = new FileWriter(done);
        if (success) {
            writer.write("DONE\n");
        } else {
            writer.write("ERROR: \n");
        }
        writer.close();

        // On the requesting server the files are already converted, so compression becomes AsIs
        // and run() later passes -c AsIs to createcd.sh.
        if (hubName != null && hubName.equals(DotcomConfig.selfId())) {
            m_compression = "AsIs";
            m_logger.log("Studies have been prepared locally");
        }
        return success;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Adding the separator makes the prefix match
     * only real children: a sibling such as studiesX does not match studies/.
     */
    private static boolean isInsideDirectory(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Groups the studies by owning device from StoreState and writes collectInfo with the hub list
     * and per-hub counts and study lists. It then starts one RemoteStudyCollector per hub and
     * joins each of them in turn. It returns true only if every hub returns a result that is OK.
     */
    boolean collectRemoteStudies() throws IMException, IOException {
        HashMap<String, Vector<String>> hubsToStudies = new HashMap<String, Vector<String>>();
        for (String s : m_studies.keySet()) {
            StoreState state = new StoreState(s);
            state.load();
            String device = state.getOwnerDevice();
            if (device != null && "NULL".equals(device)) {

            }

            // HashMap allows a null key, so studies whose owner device is null are grouped
            // together under null.
            Vector<String> hubStudies = hubsToStudies.get(device);
            if (hubStudies == null) {
                hubStudies = new Vector<String>();
                hubsToStudies.put(device, hubStudies);
            }
            hubStudies.add(s);
        }

        IMProperties collectInfo = new IMProperties();
        StringBuilder sb = new StringBuilder();
        for (String hub : hubsToStudies.keySet()) {
            sb.append(";").append(hub);

            StringBuilder hubStudyList = new StringBuilder();
            Vector<String> hubstudies = hubsToStudies.get(hub);
            for (String styid : hubstudies) {
                // The lists are joined with ";": a hub h1 holding studies a and b gets
                // hub_studlist_h1 "a;b" and hub_numstudies_h1 "2".
                hubStudyList.append(";").append(styid);

                String count = m_sessionProperties.getProperty("study_" + styid);
                if (count != null) {
                    collectInfo.setProperty("study_" + styid, count);
                }
            }
            collectInfo.setProperty("hub_numstudies_" + hub, Integer.toString(hubstudies.size()));
            collectInfo.setProperty("hub_studlist_" + hub, hubStudyList.substring(1));
        }
        // With no studies, sb stays empty and substring(1) throws.
        collectInfo.setProperty("hubs", sb.substring(1));
        collectInfo.recWrite(new File(m_sessionDir, "collectInfo").getAbsolutePath());

        Map<String, RemoteStudyCollector> collectors = new HashMap<String, RemoteStudyCollector>();

        for (String hub : hubsToStudies.keySet()) {
            Vector<String> styids = hubsToStudies.get(hub);
            TreeMap<String, StudySubSet> hubStudies = new TreeMap<String, StudySubSet>();
            for (String id : styids) {
                hubStudies.put(id, m_studies.get(id));
            }

            // Every collector is started before the first join, so the hubs work in parallel.
            RemoteStudyCollector collector = new RemoteStudyCollector(m_context, m_id, hub, hubStudies, m_sessionProperties, m_coercionRules);
            collectors.put(hub, collector);
            collector.start();

            m_logger.log("Collecting the study/studies listed below from " + hub + " started");
            for (String s : styids) {
                m_logger.log("     " + s);
            }
        }

        boolean success = true;
        for (String hub : hubsToStudies.keySet()) {
            RemoteStudyCollector collector = collectors.get(hub);
            try {
                // A null result counts as failure. An interrupt fails only that hub, and the loop
                // still joins the remaining collectors.
                collector.join();
                Result result = collector.getResult();
                if (result == null) {
                    success = false;
                    m_logger.log("E: Collecting studies from " + hub + " failed - no result received");
                } else if (result.isOK()) {
                    m_logger.log("Collecting studies from " + hub + " completed");
                } else {
                    success = false;
                    m_logger.log("E: Collecting studies from " + hub + " failed");
                    if (result.getErrorMessage() != null) {
                        m_logger.log(result.getErrorMessage());
                    }
                }
            } catch (InterruptedException e) {
                Helper.DEBUG("collectRemoteStudies", Helper.throwable2String(e));
                success = false;
                m_logger.log("E: Collecting studies from " + hub + " interrupted");
            }
        }

        // A failed write of collect.done is ignored; the return value still reports the outcome.
        File done = new File(m_sessionDir, "collect.done");
        try {
            FileWriter writer = new FileWriter(done);
            if (success) {
                writer.write("DONE\n");
            } else {
                writer.write("ERROR\n");
            }
            writer.close();
        } catch (IOException e) {
        }

        return success;
    }

    /**
     * Hub-side entry point. It builds a creator from the sent properties, sets coercion rules only
     * when they are non-empty, starts a RemoteCollectorThread and returns TRUE at once without
     * waiting. Callers follow progress through rmiGetCollectStatus.
     */
    public static Boolean rmiCollectStudies(RMISubstitute.RMIContext context, String id, TreeMap<String, StudySubSet> studies, IMProperties properties, String coercionRules) throws IMException, IOException {
        DicomMediaCreator creator = new DicomMediaCreator(context, id, studies, properties);
        if (coercionRules != null && !"".equals(coercionRules)) {
            creator.setCoercionRules(coercionRules);
        }
        new RemoteCollectorThread(creator).start();
        return Boolean.TRUE;
    }

    /**
     * Looks in mediasession_<id> under MEDIA_TEMP_DIR. With no collect.done and no directory the
     * result is ERROR; a directory without the marker gives IN_PROGRESS. A marker whose trimmed
     * text is DONE gives COMPLETED, and any other text, such as "ERROR: ", gives ERROR.
     */
    public static Status rmiGetCollectStatus(RMISubstitute.RMIContext context, String mediaId) {
        File sessionDir = new File(MEDIA_TEMP_DIR, "mediasession_" + mediaId);
        File done = new File(sessionDir, "collect.done");
        if (!done.exists()) {
            if (!sessionDir.exists()) {
                return Status.ERROR;
            }
            return Status.IN_PROGRESS;
        }
        String msg = Helper.readTextFile(done.getAbsolutePath()).trim();
        if ("DONE".equals(msg)) {
            return Status.COMPLETED;
        } else {
            return Status.ERROR;
        }
    }
}
