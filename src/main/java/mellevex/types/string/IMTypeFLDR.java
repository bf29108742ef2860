package mellevex.types.string;

/** Field type FLDR: a plain String field (see IMType.TYPES). */
public class IMTypeFLDR extends IMTypeString {
}
