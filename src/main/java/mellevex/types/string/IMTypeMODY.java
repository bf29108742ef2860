package mellevex.types.string;

/** Field type MODY: a plain String field (see IMType.TYPES). */
public class IMTypeMODY extends IMTypeString {

  static {
    // Runs once when the class is initialized. Class.toString starts with "class ".
    STRING_ARRAY_TYPES.add(IMTypeMODY.class.toString());
  }
}
