package mellevex.types.string;

/** Field type wa: a plain String field (see IMType.TYPES). */
public class IMTypewa extends IMTypeString {
}
