package mellevex.types.enumeration;

/** Field type DOCT: a plain Enum field (see IMType.TYPES). */
public class IMTypeDOCT extends IMTypeEnum {
}
