package mellevex.types.enumeration;

/** Field type hs: a plain Enum field (see IMType.TYPES). */
public class IMTypehs extends IMTypeEnum {
}
