package mellevex.imtables;

/** Gives the value of a field (COLID) of the current record. */
public interface FieldValueProvider {

  /**
   * Returns the value of field colid in the current record.
   */
  String getValue(String colid);
}
