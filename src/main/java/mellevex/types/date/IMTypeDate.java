package mellevex.types.date;

import mellevex.types.IMType;

/** Base of the date and time field types; their value lists are not customizable. */
public class IMTypeDate extends IMType {
}
