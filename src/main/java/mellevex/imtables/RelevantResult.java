package mellevex.imtables;

/** Relevant prior studies. */
public class RelevantResult {

  public static boolean hasArchive() {
    throw new UnsupportedOperationException("part 06");
  }
}
