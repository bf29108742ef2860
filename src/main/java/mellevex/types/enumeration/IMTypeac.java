package mellevex.types.enumeration;

/** Field type ac: a plain Enum field (see IMType.TYPES). */
public class IMTypeac extends IMTypeEnum {
}
