package mellevex.types.string;

/** Field type LLST: a plain String field (see IMType.TYPES). */
public class IMTypeLLST extends IMTypeString {
}
