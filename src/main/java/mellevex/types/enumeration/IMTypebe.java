package mellevex.types.enumeration;

/** Field type be: a plain Enum field (see IMType.TYPES). */
public class IMTypebe extends IMTypeEnum {
}
