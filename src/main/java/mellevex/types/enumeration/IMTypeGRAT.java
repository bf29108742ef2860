package mellevex.types.enumeration;

/** Field type GRAT: a plain Enum field (see IMType.TYPES). */
public class IMTypeGRAT extends IMTypeEnum {
}
