package mellevex.filters;

/** The search filter with a choice of how the text matches. */
public class IMFilterSearchSelect extends IMFilter {

  /**
   * Adds nothing of its own; the search type alone decides the matching.
   */
  public IMFilterSearchSelect(int searchType) {
    super(searchType);
  }
}
