package mellevex.tables;

/** The page, page size and incremental context of a table page. */
public class TableParams {

  public void setIncremental(String context) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setPageDirectly(int page) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setPageSize(int size) {
    throw new UnsupportedOperationException("part 06");
  }
}
