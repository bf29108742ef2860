package mellevex.types.enumeration;

/** Field type yn: a plain Enum field (see IMType.TYPES). */
public class IMTypeyn extends IMTypeEnum {
}
