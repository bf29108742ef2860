package mellevex.types.string;

/** Field type UPWD: a plain String field (see IMType.TYPES). */
public class IMTypeUPWD extends IMTypeString {
}
