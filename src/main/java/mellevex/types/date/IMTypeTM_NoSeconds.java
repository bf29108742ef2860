package mellevex.types.date;

/** Field type TM_NoSeconds: a plain TM field (see IMType.TYPES). */
public class IMTypeTM_NoSeconds extends IMTypeTM {
}
