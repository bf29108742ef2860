package mellevex.types.string;

/** Field type eh: a plain String field (see IMType.TYPES). */
public class IMTypeeh extends IMTypeString {
}
