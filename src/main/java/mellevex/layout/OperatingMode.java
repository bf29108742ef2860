package mellevex.layout;

/** How a layout shows its fields: as inputs, or read-only. */
public enum OperatingMode {
  /**
   * The page hands one of these to LayoutMacro.getHtml.
   */
  EDITING, VIEWING
}
