package mellevex.types.number;

import mellevex.types.IMType;

/** Base of the numeric field types; also chosen for VRs whose Dctypes.DBTYPE is numeric. */
public class IMTypeNumber extends IMType {
}
