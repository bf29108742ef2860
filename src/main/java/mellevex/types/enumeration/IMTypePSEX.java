package mellevex.types.enumeration;

/** Field type PSEX: a plain Enum field (see IMType.TYPES). */
public class IMTypePSEX extends IMTypeEnum {
}
