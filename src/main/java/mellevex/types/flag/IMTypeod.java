package mellevex.types.flag;

/** Field type od: a plain Flag field (see IMType.TYPES). */
public class IMTypeod extends IMTypeFlag {
}
