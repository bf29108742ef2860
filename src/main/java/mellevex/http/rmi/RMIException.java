/*
 * Wraps an exception and stores this device's id in a serialized instance field; since the static
 * id is not serialized, a copy received from another device keeps the sender's id, and getMessage
 * prefixes messages with it.
 */
package mellevex.http.rmi;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

public class RMIException extends IMException {

  private static final long serialVersionUID = 1L;
  private static String SELFID = DotcomConfig.selfId();
  private final String m_devId = SELFID;
  
  public RMIException(Exception root) {
    super(root);
  }

  @Override
  public String getMessage() {
    if (SELFID.equals(m_devId))
      return super.getMessage();
    else
      return m_devId + ": " + super.getMessage();
  }
  
  public String getSourceDevice() {
    return m_devId;
  }

}
