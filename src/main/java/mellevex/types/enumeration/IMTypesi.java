package mellevex.types.enumeration;

/** Field type si: a plain Enum field (see IMType.TYPES). */
public class IMTypesi extends IMTypeEnum {
}
