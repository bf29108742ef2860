package mellevex.types.date;

/** Field type PDOB: a plain DA field (see IMType.TYPES). */
public class IMTypePDOB extends IMTypeDA {
}
