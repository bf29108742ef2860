package mellevex.types.number;

/** Field type UL: a plain Number field (see IMType.TYPES). */
public class IMTypeUL extends IMTypeNumber {
}
