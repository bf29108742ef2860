package mellevex.types.enumeration;

/** Field type CVTP: a plain Enum field (see IMType.TYPES). */
public class IMTypeCVTP extends IMTypeEnum {
}
