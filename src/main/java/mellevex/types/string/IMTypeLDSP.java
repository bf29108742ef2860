package mellevex.types.string;

/** Field type LDSP: a plain String field (see IMType.TYPES). */
public class IMTypeLDSP extends IMTypeString {
}
