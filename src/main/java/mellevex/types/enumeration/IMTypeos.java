package mellevex.types.enumeration;

/** Field type os: a plain Enum field (see IMType.TYPES). */
public class IMTypeos extends IMTypeEnum {
}
