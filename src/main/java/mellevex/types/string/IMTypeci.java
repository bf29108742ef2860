package mellevex.types.string;

/** Field type ci: a plain String field (see IMType.TYPES). */
public class IMTypeci extends IMTypeString {
}
