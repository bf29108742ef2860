package mellevex.types.enumeration;

/** Field type de: a plain Enum field (see IMType.TYPES). */
public class IMTypede extends IMTypeEnum {
}
