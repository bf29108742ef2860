package mellevex.types.number;

/** Field type US_US: a plain Number field (see IMType.TYPES). */
public class IMTypeUS_US extends IMTypeNumber {
}
