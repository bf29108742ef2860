package mellevex.types.enumeration;

/** Field type ll: a plain Enum field (see IMType.TYPES). */
public class IMTypell extends IMTypeEnum {
}
