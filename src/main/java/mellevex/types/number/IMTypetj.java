package mellevex.types.number;

/** Field type tj: a plain Number field (see IMType.TYPES). */
public class IMTypetj extends IMTypeNumber {
}
