package mellevex.types.enumeration;

/** Field type RSRC: a plain Enum field (see IMType.TYPES). */
public class IMTypeRSRC extends IMTypeEnum {
}
