package mellevex.dotcom;

import java.util.Arrays;

/** A DICOM interface configured on a device: the device it leads to, its AE title and the services it offers. */
public class DicomInterface {

  private final String m_device;
  private final String m_aeTitle;
  private final String[] m_services;

  public DicomInterface(String device, String aeTitle, String services) {
    m_device = device;
    m_aeTitle = aeTitle;
    // An empty or blank services string gives one empty service. getServices is then "" and
    // supports("") is true.
    m_services = services.trim().split("\\s+");
  }

  public String getDevice() {
    return m_device;
  }

  public String getAETitle() {
    return m_aeTitle;
  }

  public String getServices() {
    // Services are rejoined with single spaces, so "QR   Q" becomes "QR Q".
    return String.join(" ", m_services);
  }

  public boolean supports(String service) {
    return Arrays.asList(m_services).contains(service);
  }
}
