package mellevex.types.enumeration;

/** Field type STRL: a plain Enum field (see IMType.TYPES). */
public class IMTypeSTRL extends IMTypeEnum {
}
