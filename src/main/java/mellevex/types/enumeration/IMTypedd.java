package mellevex.types.enumeration;

/** Field type dd: a plain Enum field (see IMType.TYPES). */
public class IMTypedd extends IMTypeEnum {
}
