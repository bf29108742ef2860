package mellevex.types.enumeration;

/** Field type BRDS: a plain Enum field (see IMType.TYPES). */
public class IMTypeBRDS extends IMTypeEnum {
}
