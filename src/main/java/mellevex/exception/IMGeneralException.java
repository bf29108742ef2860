package mellevex.exception;

/** An error shown on an error page with a title and a link back. */
public class IMGeneralException extends IMException {

  private static final long serialVersionUID = 1L;
  /**
   * All three are read by the error page: the page, its title and the link back.
   */
  public final String page;
  public final String title;
  public final String backLink;

  public IMGeneralException(String message, String page, String title, String backLink) {
    super(message);
    this.page = page;
    this.title = title;
    this.backLink = backLink;
  }
}
