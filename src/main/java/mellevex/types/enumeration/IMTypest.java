package mellevex.types.enumeration;

/** Field type st: a plain Enum field (see IMType.TYPES). */
public class IMTypest extends IMTypeEnum {
}
