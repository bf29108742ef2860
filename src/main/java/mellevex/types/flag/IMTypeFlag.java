package mellevex.types.flag;

import mellevex.types.IMType;

/** Base of the flag field types (letters that are set or not); their value lists are not customizable. */
public class IMTypeFlag extends IMType {
}
