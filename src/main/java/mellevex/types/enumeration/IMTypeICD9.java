package mellevex.types.enumeration;

/** Field type ICD9: a plain Enum field (see IMType.TYPES). */
public class IMTypeICD9 extends IMTypeEnum {
}
