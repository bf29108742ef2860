package mellevex.types.number;

/** Field type AM: a plain Number field (see IMType.TYPES). */
public class IMTypeAM extends IMTypeNumber {
}
