package mellevex.types.enumeration;

/** Field type qu: a plain Enum field (see IMType.TYPES). */
public class IMTypequ extends IMTypeEnum {
}
