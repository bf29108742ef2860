package mellevex.types.enumeration;

/** Field type RTVD: a plain Enum field (see IMType.TYPES). */
public class IMTypeRTVD extends IMTypeEnum {
}
