package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;

import java.util.Arrays;
import java.util.List;

/**
 * This class defines data type ohub, which is enum with
 * the hub entries from the Dotcom configuration; it is empty
 * unless this device is db-only.
 */

public class IMTypeOHUB extends IMTypeEnum 
{
    public String[] enumValues() 
    {
        try {
            DotcomDevice self = DotcomConfig.selfDevice();
            // Devices that are not db-only get no hub choices.
            if (!self.isDbOnly()) return new String[0];
            DotcomConfig cfg = DotcomConfig.getConfig();
            List alHubs = cfg.getHubs(self.getId(), self.getId());
            if (alHubs == null) {
                return new String[0];
            }
            // A blank entry allows an empty selection; it sorts before any hub name.
            alHubs.add(" ");
            String sHubs[] = (String[])alHubs.toArray(new String[alHubs.size()]);
            Arrays.sort(sHubs);
            return sHubs;
        } catch (Throwable thr) {
            // Any failure yields an empty list instead of an exception.
            return new String[0];
        }
    }
    protected boolean isStrictEnum(String enumerated, boolean enumerate) {
        return true;
    }
    
}
