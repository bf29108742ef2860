package mellevex.types.string;

/** Field type UI: a plain String field (see IMType.TYPES). */
public class IMTypeUI extends IMTypeString {
}
