package mellevex.types.string;

/** Field type iS: a plain String field (see IMType.TYPES). */
public class IMTypeiS extends IMTypeString {
}
