package mellevex.types.enumeration;

/** Field type re: a plain Enum field (see IMType.TYPES). */
public class IMTypere extends IMTypeEnum {
}
