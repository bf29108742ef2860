package mellevex.types.enumeration;

/** Field type ACTV: a plain Enum field (see IMType.TYPES). */
public class IMTypeACTV extends IMTypeEnum {
}
