package mellevex.actions;

/**
 * The action that forwards studies to viewers: its settings (<tt>.fwd.cfg</tt>) name them in
 * <tt>TARGET</tt> (viewer IDs separated by spaces), <tt>PREFETCHLITE=yes</tt> sends them lite.
 */
public class DcForward extends DcAction {

  public DcForward() {
    // The FID "fwd" ends its marker file names, so its settings file is "<marker>.cfg", the
    // .fwd.cfg.
    super("fwd", "Forward", "");
  }
}
