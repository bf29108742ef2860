package mellevex.types.enumeration;

/** Field type ACTN: a plain Enum field (see IMType.TYPES). */
public class IMTypeACTN extends IMTypeEnum {
}
