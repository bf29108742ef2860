package mellevex.types.enumeration;

/** Field type TLVL: a plain Enum field (see IMType.TYPES). */
public class IMTypeTLVL extends IMTypeEnum {
}
