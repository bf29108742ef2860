package mellevex.types.enumeration;

/** Field type PRST: a plain Enum field (see IMType.TYPES). */
public class IMTypePRST extends IMTypeEnum {
}
