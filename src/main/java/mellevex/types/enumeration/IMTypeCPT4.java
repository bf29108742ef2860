package mellevex.types.enumeration;

/** Field type CPT4: a plain Enum field (see IMType.TYPES). */
public class IMTypeCPT4 extends IMTypeEnum {
}
