package mellevex.tables;

import java.util.Properties;

/** Turns a field's filter text into an SQL condition. */
public interface SQLFilter {

  /** <tt>" AND ..."</tt>, or "" for no condition. */
  String getFilterAndClause(String filterText, String colid);

  /** The DB column or columns (<tt>A,B</tt>) of the field, or null or "" when it has none. */
  String getDbName(String fieldId);

  /** The conditions of all the filters (colid to filter text), each <tt>" AND ..."</tt>; "" for none. */
  String createFilterClause(Properties filters, String table);
}
