package mellevex.types.enumeration;

/** Field type SPID: a plain Enum field (see IMType.TYPES). */
public class IMTypeSPID extends IMTypeEnum {
}
