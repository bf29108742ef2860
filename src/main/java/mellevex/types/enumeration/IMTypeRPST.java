package mellevex.types.enumeration;

/** Field type RPST: a plain Enum field (see IMType.TYPES). */
public class IMTypeRPST extends IMTypeEnum {
}
