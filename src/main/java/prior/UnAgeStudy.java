/*
 * Runs as a task that brings one study back onto fast repositories, refreshes its file times, and
 * asks the other devices listed for the study to do the same. parseArguments puts -s into study
 * and -d into device; runCommand loads the study's store state, runs unAgeStudy only for the
 * Process and Store modes, then schedules rmiScheduleUnAge on each listed device except the one
 * named by -d. unAgeStudy reads UnageMode from self.rec to choose between re-registering DICOM
 * files and touching files plus updating the receive date through updateReceiveDate. Tasks for one
 * study share a duplicate ID.
 */
package prior;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UnAgeStudy extends IMScript
    implements Collapsible {

    protected boolean parseArguments(String [] args, Properties navProps) {
        if (args == null) {
            return false;
        }

        boolean rv = true;

        try {
            // With s:d: both -s and -d take a value; an unknown option, a GetOpt error or any
            // Throwable makes parsing fail, and a missing -s is caught later by runCommand.
            GetOpt opt = new GetOpt(args, "s:d:");
            String temp = null;

            while (null != (temp = opt.getNextOption())) {
                if ("s".equals(temp)) {
                    navProps.setProperty("study", opt.getArgument());
                } else if ("d".equals(temp)) {
                    navProps.setProperty("device", opt.getArgument());
                } else {
                    rv = false;
                }
            }

            if (0 != opt.getError()) {
                rv = false;
            }
        } catch (Throwable err) {
            rv = false;
        }

        return rv;
    }

    /**
     * Returns false without touching the database when stamp is 0. Otherwise the text from
     * longToDateTime is split into its first eight characters for RCVDATE and the rest for
     * RCVTIME, and the STUDYTBL rows with this STYIUID are updated; true is returned whatever the
     * row count.
     */
    private boolean updateReceiveDate(String study, long stamp) throws SQLException {

        if (stamp == 0) {
            return false;
        }

        String datetime = Helper.longToDateTime(stamp);
        String date = datetime.substring(0, 8);
        String time = datetime.substring(8);
        Helper.DEBUG("UnAgeStudy", "Update receive date for " + study + " to " + date + " " + time);

        String table = IMEnvBase.getEnv("STUDYTBL");
        String sql = "update " + table + " set RCVDATE=?, RCVTIME=?" +
                     " where STYIUID=?";

        Connection con = IMEnv.getDB();
        try (PreparedStatement stm = con.prepareStatement(sql)) {
            stm.setString(1, date);
            stm.setString(2, time);
            stm.setString(3, study);
            stm.executeUpdate();
        }
        return true;
    }

    protected int runCommand(Properties navProps, int retryCnt,
                             IMScriptContext ctx)
    {
        String study = navProps.getProperty("study");
        // A missing study ends with 0 here, while an unreadable store state below returns 1.
        if (study == null) {
            Helper.ERRORLOG("UnAgeStudy", "Missing Argument");
            return 0;
        }

        String device = navProps.getProperty("device");

        StoreState sstate = new StoreState(study);
        try {
            if (!sstate.load())
                throw new IMException("storestate.rec missing");
        } catch (IMException ime) {
            Helper.ERRORLOG("UnAgeStudy", "Reading storestate.rec for " + study  + " failed.");
            return 1;
        }

        // The device list is read before any local work; null means no other device is asked.
        String [] dcDevs = sstate.getDotcomDevices();

        int result = 0;

        String processMode = sstate.getAttribute("ProcessMode");

        // Other ProcessMode values skip the local work and leave result at 0, but remote
        // scheduling below still runs.
        if ("Process".equals(processMode) ||
            "Store".equals(processMode)) {
            result = unAgeStudy(ctx, study, processMode);
        }

        if (dcDevs != null)
        {
            for (String devID: dcDevs)
            {
                // The device named by -d is skipped; with no -d every listed device is considered.
                // A device is also skipped when it is this device's parent and
                // DotcomConfig.isParentDbOnly is true.
                if (!devID.equals(device))
                {
                    try
                    {
                        if (!DotcomConfig.selfDevice().isParent(devID) ||
                            !DotcomConfig.isParentDbOnly())
                        {
                            // The context and study are passed to PriorToolbox.rmiScheduleUnAge on
                            // devID; a failure is only logged and never changes the returned
                            // result, which comes from the local step alone.
                            RMISubstitute.
                                invokeThere(null, devID, PriorToolbox.class, "rmiScheduleUnAge",
                                            new Object[] { ctx, study });
                            Helper.INFOLOG("UnAgeStudy UnAge " + study + " at " + devID);
                        }
                    }
                    catch (Exception ime)
                    {
                        Helper.ERRORLOG("UnAgeStudy", "Starting UnAge for " + study  + " at " + devID + " failed.");
                    }
                }
            }
        }

        return result;
    }

    int unAgeStudy(IMScriptContext ctx, String study, String processMode)
    {
        // check for unage mode
        PriorToolbox.UnageMode mode = PriorToolbox.UnageMode.fromConfig(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "UnageMode"));

        // NONE returns 0 without moving or touching anything.
        if (mode == PriorToolbox.UnageMode.NONE)
        {
            return 0;
        }

        Helper.DEBUG("UnAgeStudy", "Moving " + study + " to fast repositories");

        // move to fast disk
        String storeLocation = RepositoryHandler.unAge(RepositoryHandler.DATA, study);
        // unAge returns the new location when it moved the data and null otherwise, so the current
        // location is looked up instead; with no data location at all the study is skipped with 0.
        if (storeLocation == null) {
            storeLocation = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
            if (storeLocation == null) {
                Helper.ERRORLOG("UnAgeStudy", "Study directory could not be located for " + study);
                return 0;
            }
        } else {
            Helper.INFOLOG("UnAgeStudy moved data for " + study + " to fast mount point: " + storeLocation);
        }

        // Processed and cache locations may stay null; the steps below treat null as missing data.
        String prLocation = RepositoryHandler.unAge(RepositoryHandler.PROCESSED, study);
        if (prLocation != null) {
            Helper.INFOLOG("UnAgeStudy moved processed for " + study + " to  fast mount point: " + prLocation);
        } else {
            prLocation = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study);
        }

        String caLocation = RepositoryHandler.unAge(RepositoryHandler.CACHE, study);
        if (caLocation != null) {
            Helper.INFOLOG("UnAgeStudy moved cache for " + study + " to  fast mount point: " + caLocation);
        } else {
            caLocation = RepositoryHandler.getLocation(RepositoryHandler.CACHE, study);
        }

        try {
            // One timestamp is used for every touched file and directory and for the receive date.
            long tm = System.currentTimeMillis();

            if (mode == PriorToolbox.UnageMode.SYSTEM)
            {
                // re-registering is only needed when processed or cache data are missing
                if (prLocation == null || caLocation == null)
                {
                    Helper.INFOLOG("UnAgeStudy touch and reindex " + study);

                    // touch each dicom file
                    File sLoc = new File(storeLocation);
                    File[] objects = sLoc.listFiles();

                    // Hidden files and subdirectories are skipped; each other file gets the shared
                    // timestamp and is registered again through startDcreg for this study.
                    for (File f : objects) {
                        if (!(f.isHidden() || f.isDirectory())) {
                            f.setLastModified(tm);
                            RegisterDicomFile.startDcreg(ctx, study, f.getName(), null, true, null, false, null);
                        }
                    }
                }
            }
            else // other modes: touch files and update the receive date
            {
                Helper.INFOLOG("UnAgeStudy touch " + study);

                // touch each dicom file
                File sLoc = new File(storeLocation);
                File[] objects = sLoc.listFiles();

                for (File f : objects) {
                    if (!(f.isHidden() || f.isDirectory())) {
                        f.setLastModified(tm);
                    }
                }

                // Synchronization starts only when the receive date was written and
                // DotcomConfig.isParentDbOnly is true; a failure to start it is logged without
                // failing the task.
                if (updateReceiveDate(study, tm)) {
                    try {
                        if (DotcomConfig.isParentDbOnly()) {
                            StudySynchronizer.startTask(ctx, study, false);
                        }
                    } catch (IMException ime) {
                        Helper.ERRORLOG("UnAgeStudy", "Starting synchronization for " + study  + " failed.");
                    }
                }

                // The processed and cache directories get the same timestamp, but only when their
                // location exists as a directory.
                if (prLocation != null) {
                    sLoc = new File(prLocation);
                    if (sLoc.isDirectory()) sLoc.setLastModified(tm);
                }
                if (caLocation != null) {
                    sLoc = new File(caLocation);
                    if (sLoc.isDirectory()) sLoc.setLastModified(tm);
                }
            }
        } catch (Exception ex) {
            // Any exception from touching, registering or the database update ends the task with
            // 1.
            Helper.INFOLOG("Exception caught while unAging " + study + ": " + Helper.throwable2String(ex));
            return 1;
        }

        return 0;
    }

    /**
     * UnAge_ plus the study gives all runs for one study the same duplicate ID.
     */
    public TaskDuplicate getDuplicateID(Properties navProp) {
        String study = navProp.getProperty("study");

        return new TaskDuplicate("UnAge_" + study, 0);
    }

    protected String getDisplayName(Properties navProp)  {
        return "UnAge local prior";
    }

    /**
     * 1PST resolves to the study ID when one was given; every other name comes from the
     * superclass.
     */
    protected String getProperty(String name, Properties navProps) {
        String rv = null;

        String study = navProps.getProperty("study");
        if ("1PST".equals(name) && study != null) {
            rv = study;
        } else {
            rv = super.getProperty(name, navProps);
        }

        return rv;
    }

    /**
     * Declares System.NET and System.DISK as the resources this task uses.
     */
    protected List<String> getResources(Properties navProps) {
        List<String> rv = new ArrayList<String>(1);
        rv.add("System.NET");
        rv.add("System.DISK");
        return rv;
    }

    protected String toPrintString(Properties navProps) {
        String study = navProps.getProperty("study");
        return "UnAge local prior study " + study;
    }
}
