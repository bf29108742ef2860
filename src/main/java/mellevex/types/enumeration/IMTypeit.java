package mellevex.types.enumeration;

/** Field type it: a plain Enum field (see IMType.TYPES). */
public class IMTypeit extends IMTypeEnum {
}
