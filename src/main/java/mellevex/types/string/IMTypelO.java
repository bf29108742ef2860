package mellevex.types.string;

/** Field type lO: a plain String field (see IMType.TYPES). */
public class IMTypelO extends IMTypeString {
}
