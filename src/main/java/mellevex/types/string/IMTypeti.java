package mellevex.types.string;

/** Field type ti: a plain String field (see IMType.TYPES). */
public class IMTypeti extends IMTypeString {
}
