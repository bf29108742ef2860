package mellevex.types.enumeration;

/** Field type UGRP: the group of a user (see IMType.TYPES). */
public class IMTypeUGRP extends IMTypegr {
}
