package mellevex.types.string;

/** Field type td: a plain String field (see IMType.TYPES). */
public class IMTypetd extends IMTypeString {
}
