package mellevex.types.string;

import mellevex.types.IMType;

/**
IMTypeString is the base type for string fields
@see IMType
*/
public class IMTypeString extends IMType {
    /**
     * Adds no behaviour of its own; string types such as IMTypeLT extend it.
     */
    public IMTypeString() {
    }
}
