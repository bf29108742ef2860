package mellevex.actions;

/** Creates the actions. */
public class DcActionManager {

  public static DcAction[] getActions() {
      throw new UnsupportedOperationException("part 06");
  }
}
