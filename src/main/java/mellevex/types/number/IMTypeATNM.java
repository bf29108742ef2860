package mellevex.types.number;

/** Field type ATNM: a plain Number field (see IMType.TYPES). */
public class IMTypeATNM extends IMTypeNumber {
}
