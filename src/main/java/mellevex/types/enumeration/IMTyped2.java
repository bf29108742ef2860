package mellevex.types.enumeration;

/** Field type d2: a plain Enum field (see IMType.TYPES). */
public class IMTyped2 extends IMTypeEnum {
}
