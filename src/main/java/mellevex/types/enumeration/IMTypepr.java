package mellevex.types.enumeration;

/** Field type pr: a plain Enum field (see IMType.TYPES). */
public class IMTypepr extends IMTypeEnum {
}
