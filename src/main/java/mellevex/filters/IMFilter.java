package mellevex.filters;

/** A filter for searching a field; its search type selects how a typed text matches. */
public class IMFilter {

  /** The sign shown before a search-style filter, by strictness: 0 exact, 1 begins with, 2 contains. */
  public static String[] CBSIGNS = { "=", "^", "" };

  /**
   * Set once at construction; the subclasses pass it through unchanged.
   */
  protected final int m_searchType;

  public IMFilter(int searchType) {
    m_searchType = searchType;
  }
}
