package mellevex.types.enumeration;

/** Field type STAT: a plain Enum field (see IMType.TYPES). */
public class IMTypeSTAT extends IMTypeEnum {
}
