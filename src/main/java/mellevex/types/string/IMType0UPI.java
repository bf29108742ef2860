package mellevex.types.string;

/** Field type 0UPI: a plain String field (see IMType.TYPES). */
public class IMType0UPI extends IMTypeString {
}
