package mellevex.types.string;

/** Field type PANM: a plain String field (see IMType.TYPES). */
public class IMTypePANM extends IMTypeString {
}
