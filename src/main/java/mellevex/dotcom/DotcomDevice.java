package mellevex.dotcom;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * A server of the Dotcom tree: its place in the tree (parent, children), its settings and its
 * DICOM interfaces. This server's own entry is read from <tt>$CONF/self.rec</tt> and the target
 * table; the entries of other servers come from <tt>dotcom.jcfg</tt>.
 *
 * Settings keys: <tt>ProcessMode</tt> (<tt>Database</tt> for a DB-only server), <tt>MultipleClusters</tt>
 * and <tt>Scheduler</tt> (<tt>true</tt>), <tt>HL7_TOGGLE</tt>, <tt>SEND_COMPLETED</tt>,
 * <tt>UPDATE_PATIENT_IN_STUDIES</tt>, <tt>AE_TITLE</tt>, <tt>Archive</tt>, <tt>NO_DELETE</tt>,
 * <tt>MultihubDeleteMode</tt>, and <tt>DicomInterfaces</tt> (<tt>AE@device:service,service ...</tt>).
 */
public class DotcomDevice extends Device {

  String m_parent = null;
  String[] m_children = new String[0];
  IMProperties m_settings = new IMProperties();
  DicomInterface[] m_interfaces = new DicomInterface[0];

  /**
   * Package-private: used by createDCSerializableObjectFrom, which then fills the fields through
   * dcDeserialize.
   */
  DotcomDevice() {
    m_dcName = "DotcomDevice";
  }

  /** This server's own entry, from its settings and its parent and children in the target table. */
  public DotcomDevice(String id) throws SQLException {
    this();
    m_id = id;
    m_settings.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
    // DicomInterfaces is taken out of the settings, so it is serialized under Interfaces and not
    // again as a setting.
    String interfaces = (String) m_settings.remove("DicomInterfaces");
    if (interfaces != null && interfaces.trim().length() > 0) {
      List<DicomInterface> list = new ArrayList<DicomInterface>();
      for (String entry : interfaces.trim().split("\\s+")) {
        // For example "ST1@pacs:QR,Q" splits into ST1, pacs and QR,Q, giving device pacs, AE title
        // ST1 and services "QR Q". Without ":..." the services are "".
        String[] aeDevice = entry.split("[@:]");
        list.add(new DicomInterface(aeDevice[1], aeDevice[0], aeDevice.length > 2 ? aeDevice[2].replace(',', ' ') : ""));
      }
      m_interfaces = list.toArray(new DicomInterface[0]);
    }
    List<String> children = new ArrayList<String>();
    try (Statement st = IMEnv.getDB().createStatement();
         ResultSet rs = st.executeQuery("SELECT ID, TYPE FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE TYPE IN ('P','C')")) {
      while (rs.next()) {
        if (rs.getString("ID") == null)
          continue;
        if ("P".equals(rs.getString("TYPE")))
          m_parent = rs.getString("ID");
        else
          children.add(rs.getString("ID"));
      }
    }
    m_children = children.toArray(new String[0]);
  }

  protected void dcSerialize(DCCompositeField field) {
    field.addSubField(new DCSimpleField("Id", m_id));
    // The root has no Parent element. Reading it back leaves m_parent null.
    if (m_parent != null)
      field.addSubField(new DCSimpleField("Parent", m_parent));
    DCCompositeField children = new DCCompositeField("Children");
    for (String child : m_children)
      children.addSubField(new DCSimpleField("Child", child));
    // Children is written even when empty. It then reads back as a text element, which gives no
    // children.
    field.addSubField(children);
    DCCompositeField settings = new DCCompositeField("Settings");
    for (String key : m_settings.stringPropertyNames())
      settings.addSubField(new DCSimpleField(key, m_settings.getProperty(key)));
    field.addSubField(settings);
    DCCompositeField interfaces = new DCCompositeField("Interfaces");
    for (DicomInterface di : m_interfaces) {
      DCCompositeField f = new DCCompositeField("Interface");
      f.addSubField(new DCSimpleField("Device", di.getDevice()));
      f.addSubField(new DCSimpleField("AETitle", di.getAETitle()));
      f.addSubField(new DCSimpleField("Services", di.getServices()));
      interfaces.addSubField(f);
    }
    field.addSubField(interfaces);
  }

  protected void dcDeserialize(DCCompositeField field) throws DCException {
    List<String> children = new ArrayList<String>();
    List<DicomInterface> interfaces = new ArrayList<DicomInterface>();
    // Elements may come in any order, and unknown names are ignored.
    for (DCField f : getSubFieldsFrom(field)) {
      String name = f.getName();
      if ("Id".equals(name))
        m_id = getValueFrom(f);
      else if ("Parent".equals(name))
        m_parent = getValueFrom(f);
      else if ("Children".equals(name))
        for (DCField child : getSubFieldsFrom(f))
          children.add(getValueFrom(child));
      else if ("Settings".equals(name))
        for (DCField setting : getSubFieldsFrom(f))
          m_settings.setProperty(setting.getName(), getValueFrom(setting));
      else if ("Interfaces".equals(name))
        for (DCField di : getSubFieldsFrom(f)) {
          IMProperties p = new IMProperties();
          for (DCField part : getSubFieldsFrom(di))
            p.setProperty(part.getName(), getValueFrom(part));
          // Missing Services gives "", so the interface has one empty service.
          interfaces.add(new DicomInterface(p.getProperty("Device"), p.getProperty("AETitle"), p.getProperty("Services", "")));
        }
    }
    // Id is the only required element, since the device map is keyed by it.
    if (m_id == null)
      throw new DCException("DotcomDevice without Id");
    m_children = children.toArray(new String[0]);
    m_interfaces = interfaces.toArray(new DicomInterface[0]);
  }

  /**
   * Puts this device and every device reachable from it, except through <tt>caller</tt>, into
   * <tt>devices</tt>: each other neighbour answers with its side of the tree
   * (<tt>/dotcom/collect.jsp?from=&lt;this id&gt;</tt>, DotcomConfig.reCollect). False when a
   * neighbour gives an empty answer.
   */
  public boolean collect(String caller, Map<String, Device> devices) throws SQLException, IOException, IMException {
    // This device is entered first. Entries from answers with the same id replace earlier ones,
    // later answers winning.
    devices.put(m_id, this);
    List<String> neighbours = new ArrayList<String>();
    if (m_parent != null)
      neighbours.add(m_parent);
    for (String child : m_children)
      neighbours.add(child);
    // Leaving out the caller keeps the walk from going back along the edge it came in by. In a
    // tree every device is then asked once.
    neighbours.remove(caller);
    for (String neighbour : neighbours) {
      // The id is URL-encoded because it goes into a query.
      URL url = RMISubstitute.getDeviceUrl(neighbour, "/dotcom/collect.jsp?from=" + URLEncoder.encode(m_id, "UTF-8"));
      String answer;
      try (InputStream in = url.openStream()) {
        answer = new String(in.readAllBytes(), "UTF-8");
      }
      if (answer.trim().isEmpty()) {
        IMEnv.debugLog("DotcomDevice.collect: no configuration from " + neighbour);
        // The remaining neighbours are not asked. Devices already put into the map stay there.
        return false;
      }
      try {
        DCRoot root = new DCRoot("DotcomConfig");
        root.parseFrom(answer);
        for (DCField table : getSubFieldsFrom(root))
          if ("DeviceTable".equals(table.getName()))
            for (DCField field : getSubFieldsFrom(table)) {
              Device device = (Device) createDCSerializableObjectFrom(field);
              devices.put(device.getId(), device);
            }
      } catch (DCException e) {
        throw new IMException(e);
      }
    }
    return true;
  }

  /**
   * Writes the device table for a device that collects the tree (see DotcomConfig.reCollect), as
   * <tt>dotcom.jcfg</tt> holds it. After a failed collect (no id or no table) it writes nothing,
   * which the requester reads as a failure.
   */
  public static void writeRemoteConfig(Writer out, String selfId, Map<String, Device> devices) throws SQLException, IOException, IMException {
    // An empty answer tells the requester that the collect failed.
    if (selfId == null || devices == null)
      return;
    DCRoot root = new DCRoot("DotcomConfig");
    DCCompositeField table = new DCCompositeField("DeviceTable");
    for (Device device : devices.values())
      table.addSubField(device.dcSerialize());
    root.addSubField(table);
    root.save(out);
  }

  public String getParent() {
    return m_parent;
  }

  public String[] getChildren() {
    return m_children;
  }

  public boolean isChild(String id) {
    for (String child : m_children)
      if (child.equals(id))
        return true;
    return false;
  }

  public boolean isParent(String id) {
    return m_parent != null && m_parent.equals(id);
  }

  public boolean isDbOnly() {
    return "Database".equals(m_settings.getProperty("ProcessMode"));
  }

  public boolean hasMultipleClusters() {
    return "true".equals(m_settings.getProperty("MultipleClusters"));
  }

  public boolean hasScheduler() {
    return "true".equals(m_settings.getProperty("Scheduler"));
  }

  /**
   * Like the getters below, this returns the live settings object itself, so changes to it change
   * this device.
   */
  public IMProperties getHL7ServerSettings() {
    return m_settings;
  }

  public IMProperties getDICOMSettings() {
    return m_settings;
  }

  public IMProperties getArchiveSettings() {
    return m_settings;
  }

  public IMProperties getLimitSettings() {
    return m_settings;
  }

  public IMProperties getProcessModeSettings() {
    return m_settings;
  }

  /** The AE titles of the Q/R sources: interfaces offering <tt>QR</tt>, and unless strict also query-only ones (<tt>Q</tt>). */
  public String[] getQRDevices(boolean strict) {
    List<String> result = new ArrayList<String>();
    for (DicomInterface di : m_interfaces)
      if (di.supports("QR") || (!strict && di.supports("Q")))
        result.add(di.getAETitle());
    return result.toArray(new String[0]);
  }

  public DicomInterface[] getInterfacesSupporting(String service) {
    List<DicomInterface> result = new ArrayList<DicomInterface>();
    for (DicomInterface di : m_interfaces)
      if (di.supports(service))
        result.add(di);
    return result.toArray(new DicomInterface[0]);
  }

  /**
   * Finds the way through the tree to <tt>dest</tt>. The route gets <tt>dest</tt> at the bottom and
   * the next hop on top; this device is not in it. False when there is none.
   */
  public boolean getRouteTo(String dest, Map<String, Device> devices, Stack<String> route) throws IMException {
    // The route must start empty. Failed branches push nothing, because a hop is pushed only on
    // the way back from a found destination.
    return findRoute(dest, devices, route, null);
  }

  private boolean findRoute(String dest, Map<String, Device> devices, Stack<String> route, String from) {
    // When dest is this device the answer is true and the route stays empty.
    if (m_id.equals(dest))
      return true;
    List<String> neighbours = new ArrayList<String>();
    if (m_parent != null)
      neighbours.add(m_parent);
    for (String child : m_children)
      neighbours.add(child);
    // Depth-first. For example, from A via B to C: C is pushed first, then B, so B, the next hop,
    // ends on top.
    for (String next : neighbours) {
      Device device = devices.get(next);
      // from stops the search from going back the way it came. Neighbours missing from the map or
      // not DotcomDevice are passed over.
      if (!next.equals(from) && device instanceof DotcomDevice
          && ((DotcomDevice) device).findRoute(dest, devices, route, m_id)) {
        route.push(next);
        return true;
      }
    }
    return false;
  }

  public void print(Writer out) throws IOException {
    out.write(m_id + ": parent=" + m_parent + " children=" + String.join(",", m_children)
        + " settings=" + m_settings + "\n");
  }

  /** Writes this device and, indented below it, its subtree; the self device is marked. */
  public void printTree(Writer out, Map<String, Device> devices, String selfId, int indent) throws IOException {
    DCField.indent(out, indent);
    // The self device is marked " (self)" and a DB-only one " [DB only]".
    out.write(m_id + (m_id.equals(selfId) ? " (self)" : "") + (isDbOnly() ? " [DB only]" : "") + "\n");
    for (String child : m_children) {
      Device device = devices.get(child);
      if (device instanceof DotcomDevice)
        ((DotcomDevice) device).printTree(out, devices, selfId, indent + 1);
      else {
        DCField.indent(out, indent + 1);
        out.write(child + " (missing)\n");
      }
    }
  }
}
