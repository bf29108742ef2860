package mellevex.types.number;

/** Field type DateTimeInterval: a plain Number field (see IMType.TYPES). */
public class IMTypeDateTimeInterval extends IMTypeNumber {
}
