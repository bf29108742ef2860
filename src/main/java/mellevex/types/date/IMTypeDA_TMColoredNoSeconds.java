package mellevex.types.date;

/** Field type DA_TMColoredNoSeconds: a plain DA_TM field (see IMType.TYPES). */
public class IMTypeDA_TMColoredNoSeconds extends IMTypeDA_TM {
}
