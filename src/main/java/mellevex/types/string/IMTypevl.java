package mellevex.types.string;

/** Field type vl: a plain String field (see IMType.TYPES). */
public class IMTypevl extends IMTypeString {
}
