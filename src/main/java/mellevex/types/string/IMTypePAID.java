package mellevex.types.string;

/** Field type PAID: a plain String field (see IMType.TYPES). */
public class IMTypePAID extends IMTypeString {
}
