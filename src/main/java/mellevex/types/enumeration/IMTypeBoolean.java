package mellevex.types.enumeration;

/** Field type Boolean: a plain Enum field (see IMType.TYPES). */
public class IMTypeBoolean extends IMTypeEnum {
}
