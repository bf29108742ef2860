package mellevex.tables;

/** Turns a field's filter text into an SQL condition. */
public interface SQLFilter {

  /** <tt>" AND ..."</tt>, or "" for no condition. */
  String getFilterAndClause(String filterText, String colid);
}
