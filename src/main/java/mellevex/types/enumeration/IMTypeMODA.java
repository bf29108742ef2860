package mellevex.types.enumeration;

/** Field type MODA: a plain Enum field (see IMType.TYPES). */
public class IMTypeMODA extends IMTypeEnum {
}
