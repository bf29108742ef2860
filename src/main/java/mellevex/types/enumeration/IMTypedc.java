package mellevex.types.enumeration;

/** Field type dc: a plain Enum field (see IMType.TYPES). */
public class IMTypedc extends IMTypeEnum {
}
