package mellevex.filters;

/** The plain search filter (search type -20). */
public class IMFilterSearch extends IMFilter {

  /**
   * Adds nothing of its own; the search type alone decides the matching.
   */
  public IMFilterSearch(int searchType) {
    super(searchType);
  }
}
