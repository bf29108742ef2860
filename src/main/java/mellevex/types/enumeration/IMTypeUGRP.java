package mellevex.types.enumeration;

/** Field type UGRP: a plain Enum field (see IMType.TYPES). */
public class IMTypeUGRP extends IMTypeEnum {
}
