package mellevex.types.enumeration;

/** Field type d3: a plain Enum field (see IMType.TYPES). */
public class IMTyped3 extends IMTypeEnum {
}
