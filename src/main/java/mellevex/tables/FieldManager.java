package mellevex.tables;

/** Knows the fields (columns) that a table page shows. */
public interface FieldManager {

  /** The main table of the fields. */
  String getTableName();

  /** True when the field's column is in <tt>table</tt>. */
  boolean isInTable(String fieldId, String table);
}
