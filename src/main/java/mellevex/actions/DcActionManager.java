package mellevex.actions;

/** Creates the actions. */
public class DcActionManager {

  /** New instances of every action, on each call. */
  public static DcAction[] getActions() {
    // Fresh instances on every call, because setList keeps per-list state in each action.
    return new DcAction[] { new DcForward() };
  }
}
