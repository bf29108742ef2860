package mellevex.types.number;

/** Field type tn: a plain Number field (see IMType.TYPES). */
public class IMTypetn extends IMTypeNumber {
}
