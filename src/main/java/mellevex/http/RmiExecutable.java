package mellevex.http;

import java.io.Serializable;

/** An item that is sent whole to another device and run there (RMISubstitute.invokeThere). */
public interface RmiExecutable extends Serializable {

  /** The devices to hand the item on to: <tt>P</tt> the parent, <tt>C</tt> the children, <tt>H</tt> the children when this device is DB-only. */
  String getDevTypesToCall();

  /** Runs the item on this device; 0 means done. */
  int run(RMISubstitute.RMIContext ctx);
}
