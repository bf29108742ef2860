package mellevex.types.enumeration;

/** Field type TTYP: a plain Enum field (see IMType.TYPES). */
public class IMTypeTTYP extends IMTypeEnum {
}
