package mellevex.types.flag;

/** Field type URGT: a plain Flag field (see IMType.TYPES). */
public class IMTypeURGT extends IMTypeFlag {
}
