package mellevex.types.enumeration;

/** Field type PPRE: a plain Enum field (see IMType.TYPES). */
public class IMTypePPRE extends IMTypeEnum {
}
