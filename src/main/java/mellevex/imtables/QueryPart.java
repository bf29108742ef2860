package mellevex.imtables;

/** An SQL condition, starting with " AND ", added to a result's WHERE clause. */
public class QueryPart {

  public QueryPart(String sqlFragment) {
    throw new UnsupportedOperationException("part 06");
  }
}
