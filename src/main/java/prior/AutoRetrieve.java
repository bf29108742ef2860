/*
 * Runs as a task that, for one study given with -s, decides whether its prior studies should be
 * fetched and then collects and retrieves them. parseArguments stores the study in the task
 * properties, which runCommand, getDuplicateID, cleanup, getProperty and toPrintString all read
 * back. runCommand returns 0 when nothing more is to be done, 1 when the study is not yet in place
 * or a step fails, and -1 when the study is missing.
 */
package prior;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.TableParams;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AutoRetrieve extends IMScript implements Collapsible
{
    /**
     * Maps the child names ARCHIVE_GET_STUDY, QR_RETRIEVE and FORWARD_OBJECT to IDs 3, 1 and 2 on
     * the context; runCommand calls it after the obsolescence check and before any retrieval work.
     */
    static void setChildIDs(IMScriptContext ctx)
    {
        ctx.setChildID("ARCHIVE_GET_STUDY", 3);
        ctx.setChildID("QR_RETRIEVE", 1);
        ctx.setChildID("FORWARD_OBJECT", 2);
    }

    protected boolean parseArguments(String []args, Properties navProps)
    {
        if (args == null) {
            return false;
        }

        boolean rv = true;

        try {
            // The spec s: makes -s take a value; any other option, a GetOpt error or any Throwable
            // makes the result false, though a study already read stays set. Whether -s was given
            // at all is checked only in runCommand.
            GetOpt opt = new GetOpt(args, "s:");
            String temp = null;

            while (null != (temp = opt.getNextOption())) {
                if ("s".equals(temp)) {
                    navProps.setProperty("study", opt.getArgument());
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


    protected int runCommand(Properties navProps,
                             int retryCnt,
                             IMScriptContext ctx)
    {
        String study = navProps.getProperty("study");
        if (study == null)
        {
            Helper.ERRORLOG("AutoRetrieve", "Missing Argument");
            return -1;
        }

        // An obsolete study ends the task with 0, the same result as when no auto-retrieve is
        // wanted.
        if (ObsolescenceInfo.isStudyObsolete(study))
        {
            Helper.ERRORLOG("AutoRetrieve", "The study " + study + " is nuked/obsolete");
            return 0;
        }

        setChildIDs(ctx);

        try
        {
            PriorToolbox.AutoRetrieveStatus status = PriorToolbox.checkStudyStatus(study);
            // A NOT_IN_DB study ends with 0 only when its store state loads and says Deleted, or
            // fails to load and the repository reports status 4; every other path here returns 1.
            if (status == PriorToolbox.AutoRetrieveStatus.NOT_IN_DB)
            {
                StoreState sstate = new StoreState(study);
                if (!sstate.load())
                {
                    /* A resource status of 4 means the study was not found
                     * in the repository; otherwise the task is retried.
                     */
                    if (4 == RepositoryHandler.
                        checkResourceStatus(RepositoryHandler.DATA, study))
                    {
                        Helper.INFOLOG("AutoRetrieve: The study " + study + " was not found in the repository, " +
                                       "assuming the study has been deleted from the server");
                        return 0;
                    }

                    return 1;
                }

                if ("Deleted".equals(sstate.getAttribute("ProcessMode")))
                {
                    Helper.ERRORLOG("AutoRetrieve", "The study " + study + " is deleted from the server");
                    return 0;
                }

                return 1;
            }
            else if (status == PriorToolbox.AutoRetrieveStatus.NO_AUTORETRIEVE)
            {
                // Any status other than these two continues to the prior collection below.
                return 0;
            }
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("AutoRetrieve", "An error occured while checking study " + study + " for auto retrieve [" +
                            Helper.throwable2String(e) + "]");
            return 1;
        }

        int mode = 2;

        // Use S environment.
        IMSession session = new IMSession("autoretriever", null, "S");

        TableParams tableParams = PriorToolbox.createTableParams(session);

        PriorRetrieveManager.SinglePriorRetrieveManager prm = PriorRetrieveManager.createSingleRetrieveManager(session, study);

        String[] mandFields = new String[] { "NIMG", "SSUI" };
        // Mode 2 and the NIMG and SSUI field list go to getPriorResult, whose result is used by
        // both process and doRetrieve.
        RelevantResult relRes = PriorToolbox.getPriorResult(session, study, tableParams, mode, mandFields, false);

        // process returns null on success and error text otherwise; retrieval starts only after it
        // succeeds, and a false doRetrieve also gives 1.
        String error = prm.process(relRes, session);
        if (error != null)
        {

            Helper.ERRORLOG("AutoRetrieve",
                            "An error occured while collecting prior studies for " + study + " (" + error + ")");
            return 1;
        }

        if (!PriorToolbox.doRetrieve(session, ctx, study, relRes))
        {
            return 1;
        }



        return 0;
    }

    /**
     * All runs for one study share the ID AutoRetrieve_ plus the study; without a study this
     * becomes AutoRetrieve_null.
     */
    public TaskDuplicate getDuplicateID(Properties navProp)
    {
        String study = navProp.getProperty("study");
        return new TaskDuplicate("AutoRetrieve_" + study, 0);
    }

    /**
     * Drops the autoretrieve reference on the study's STUDYDB entry; nothing happens when no study
     * was parsed.
     */
    protected void cleanup(Properties navProp)
    {
        String study = navProp.getProperty("study");
        if (study != null)
        {
            ReferenceCounter.removeReference("STUDYDB", study, "autoretrieve");
        }
    }

    protected String getDisplayName(Properties navProp)
    {
        return "Auto-retrieving prior studies";
    }

    /**
     * Only 1PST is answered here, with the study ID; every other name, or 1PST without a study,
     * goes to the superclass.
     */
    protected String getProperty(String name, Properties navProp)
    {
        String rv = null;

        String study = navProp.getProperty("study");
        if ("1PST".equals(name) && study != null)
        {
            rv = study;
        }
        else
        {
            rv = super.getProperty(name, navProp);
        }

        return rv;
    }

    /**
     * Declares System.NET and System.CPU as the resources this task uses.
     */
    protected List<String> getResources(Properties navProps)
    {
        List<String> rv = new ArrayList<String>(1);
        rv.add("System.NET");
        rv.add("System.CPU");
        return rv;
    }

    protected String toPrintString(Properties navProps)
    {
        String study = navProps.getProperty("study");
        return "Autoretrieving prior studies for " + study;
    }
}
