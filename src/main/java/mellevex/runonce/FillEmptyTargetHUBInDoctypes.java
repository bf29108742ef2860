/*
 * One-time update that fills the missing default HUB of image doctypes on a central-workflow
 * installation. A flag file under DATA/update_flags stops later runs once it exists. It is written
 * with "OK" after the update, or with "NOTCWL" when the process mode is not "Database". The no-HUB
 * paths and the exception path write no flag, so the update is tried again on the next start.
 */
package mellevex.runonce;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.List;

public class FillEmptyTargetHUBInDoctypes
{
    public static void main(String[] args)
    {
        final String flagfileName = IMEnvBase.getEnv("DATA")+"/update_flags/FillEmptyTargetHUBInDoctypes";
        if (new File(flagfileName).exists())
    		return;
    	try
    	{
    		Helper.DEBUG("Fillemptytargethub before");

    		// First query the Process value from the self.rec.
            String selfRecPath = IMEnvBase.getEnv("CONF")+"/self.rec";
            // A missing setting defaults to "Process", which counts as not central workflow.
            String processMode = IMEnv.getConfigProperty(selfRecPath, "ProcessMode", "Process");
            // Exit if process mode is not Central workflow
            if (!"Database".equals(processMode))
            {
                Helper.writeTextFile(flagfileName, "NOTCWL");
                Helper.DEBUG("Fillemptytargethub after");
                return;
            }

            String requestorId = DotcomConfig.staticReadSelfID();

            // HUBs of this requestor
            List rhHubs = DotcomConfig.getConfig().getHubs(requestorId, requestorId);
			if (rhHubs == null || rhHubs.size() <= 0)
			{
				Helper.ERRORLOG("Couldn't set HUB in doctypes, because no HUB is found for the CWL");
				Helper.DEBUG("Fillemptytargethub after");
				return;
			}
			// Only the first HUB in the list is used, even when the requestor has several.
			String rhHub = (String) rhHubs.get(0);
			if (rhHub == null)
			{
				Helper.ERRORLOG("Couldn't set HUB in doctypes, because no HUB is found for the CWL");
				Helper.DEBUG("Fillemptytargethub after");
				return;
			}
			// update doctype table and set the HUB value
			String updateSql = "update Doctype set DOCTYPEHUBDEF=? where DOCTYPEBEHAV='Image' && DOCTYPEHUBDEF IS NULL";
			Helper.DEBUG("update=" + updateSql + " hub=" + rhHub);
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement(updateSql)) {
			ps.setString(1, rhHub);
			ps.execute();
			}
			
			Helper.writeTextFile(flagfileName, "OK");
    		Helper.DEBUG("Fillemptytargethub after");
    	}
    	catch (Exception e)
    	{
    		// Errors are only logged. With no flag written, the next run retries.
    		Helper.ERRORLOG(Helper.throwable2String(e));
    	}
    }
}
