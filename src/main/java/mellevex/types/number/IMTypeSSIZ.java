package mellevex.types.number;

/** Field type SSIZ: a plain Number field (see IMType.TYPES). */
public class IMTypeSSIZ extends IMTypeNumber {
}
