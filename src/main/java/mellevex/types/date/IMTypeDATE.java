package mellevex.types.date;

/** Field type DATE: a plain DA field (see IMType.TYPES). */
public class IMTypeDATE extends IMTypeDA {
}
