package mellevex.types.enumeration;

/** Field type USAT: a plain Enum field (see IMType.TYPES). */
public class IMTypeUSAT extends IMTypeEnum {
}
