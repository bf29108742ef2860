package mellevex.types.enumeration;

/** Field type ls: a plain Enum field (see IMType.TYPES). */
public class IMTypels extends IMTypeEnum {
}
