package mellevex.types.enumeration;

/** Field type CHGD: a plain Enum field (see IMType.TYPES). */
public class IMTypeCHGD extends IMTypeEnum {
}
