package mellevex.actions;

/** The action that forwards studies to a viewer. */
public class DcForward {
}
