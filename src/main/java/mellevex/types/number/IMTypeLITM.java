package mellevex.types.number;

/** Field type LITM: a plain Number field (see IMType.TYPES). */
public class IMTypeLITM extends IMTypeNumber {
}
