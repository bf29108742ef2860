package mellevex.types.enumeration;

/** Field type ni: a plain Enum field (see IMType.TYPES). */
public class IMTypeni extends IMTypeEnum {
}
