package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

/**
 * The store state of a study, the rec file $STORESTATE_VAR/&lt;DirHash(study)&gt;/storestate.rec: where
 * the study is kept in the device tree (OwnerDevice, StagedDevices, StudyOwner=yes on the owner,
 * StudyTop the device at the top of its chain) and its state here (ProcessMode, StageState).
 */
public class StoreState {

  private final String m_file;
  private final IMProperties m_props = new IMProperties();
  private int m_mode;

  public StoreState(String study) {
    // For example, study 1.2.3 gives $STORESTATE_VAR/<DirHash("1.2.3")>/storestate.rec.
    m_file = IMEnvBase.getEnv("STORESTATE_VAR") + "/" + DirHash.getHashed(study) + "/storestate.rec";
  }

  /** Reads the file; false when it is missing or unreadable. */
  public boolean load() throws IMException {
    return read();
  }

  private boolean read() {
    // Cleared first, so keys dropped from the file do not survive from an earlier read.
    m_props.clear();
    return m_props.recReadEx(m_file);
  }

  public String getAttribute(String key) {
    return m_props.getProperty(key);
  }

  public String getAttribute(String key, String dflt) {
    return m_props.getProperty(key, dflt);
  }

  /** Takes the write lock of the file (storestate.rec.lock); false when another holds it. */
  public boolean lock() {
    // The lock file sits beside the rec file, in a DirHash folder that may not exist yet.
    new File(m_file).getParentFile().mkdirs();
    return Helper.createLockFile(m_file + ".lock");
  }

  public void unlock() {
    Helper.removeLockFile(m_file + ".lock");
  }

  /** Keeps a copy of the file (storestate.rec.bak) for restore; true when one was made. */
  public boolean backup() {
    try {
      // An IOException returns false; restore then uses whatever .bak is already there.
      Helper.copy(new File(m_file), new File(m_file + ".bak"));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public void restore() {
    Helper.renameTo(new File(m_file + ".bak"), new File(m_file));
  }

  /** 1: modify edits the file on disk; 0: modify changes only the loaded attributes. */
  public void setMode(int mode) {
    m_mode = mode;
  }

  /**
   * Applies options written as on a command line: --processmode &lt;v&gt;, --stagestate &lt;v&gt; (empty
   * clears it), --setowner &lt;device&gt; (hands the ownership over: OwnerDevice is set, StudyOwner goes).
   */
  public boolean modify(List<String> args) {
    // In mode 1 the file is read again, so the edit applies to the current file and not an earlier
    // load. A failed read stops before anything is written.
    if (m_mode == 1 && !read())
      return false;
    // Options come in pairs. A last option with no value is ignored.
    for (int i = 0; i + 1 < args.size(); i += 2) {
      String opt = args.get(i), value = args.get(i + 1);
      if ("--processmode".equals(opt))
        set("ProcessMode", value);
      else if ("--stagestate".equals(opt))
        set("StageState", value);
      else if ("--setowner".equals(opt)) {
        set("OwnerDevice", value);
        // Ownership passes to the named device, so this copy no longer claims it.
        m_props.remove("StudyOwner");
      } else
        return false;
    }
    // An unknown option returns false before this point, so in mode 1 the file stays unchanged
    // even if earlier pairs were applied in memory.
    if (m_mode == 1)
      m_props.recWrite(m_file);
    return true;
  }

  private void set(String key, String value) {
    // An empty value removes the key instead of storing "".
    if (value.isEmpty())
      m_props.remove(key);
    else
      m_props.setProperty(key, value);
  }

  /** The next device from <tt>self</tt> toward the study's top device (StudyTop), or null at the top. */
  public String getNextToStudyTop(DotcomDevice self) throws IMException {
    String top = getAttribute("StudyTop");
    // Null when no StudyTop is recorded or this device is the top.
    if (top == null || top.equals(self.getId()))
      return null;
    // If the top lies at or below a child, the step goes down to that child. Otherwise the top is
    // not below this device, so the step goes up to the parent.
    for (String child : self.getChildren())
      if (child.equals(top) || isBelow(top, child))
        return child;
    return self.getParent();
  }

  /**
   * Depth-first search of the subtree under parent. A device missing from the config counts as
   * having no children. This assumes the device tree has no cycles.
   */
  private static boolean isBelow(String id, String parent) throws IMException {
    DotcomDevice device = DotcomConfig.getConfig().getDevice(parent);
    if (device != null)
      for (String child : device.getChildren())
        if (child.equals(id) || isBelow(id, child))
          return true;
    return false;
  }

  /** The device that holds the study's files; "NULL" when it has none. */
  public String getOwnerDevice() {
    return getAttribute("OwnerDevice", "NULL");
  }

  /** The neighbours (parent and children) of this device that hold the study: OwnerDevice and StagedDevices, never this device. */
  public String[] getDotcomDevices() {
    DotcomDevice self;
    try {
      self = DotcomConfig.selfDevice();
    } catch (IMException | RuntimeException e) {
      // Null, not an empty array, when this device cannot be determined.
      return null;
    }
    java.util.Set<String> devices = new java.util.LinkedHashSet<String>();
    // Missing attributes default to "", and empty split tokens are skipped. The set keeps the
    // owner first and drops an id listed in both attributes.
    String holders = getAttribute("OwnerDevice", "") + " " + getAttribute("StagedDevices", "");
    for (String id : holders.trim().split("\\s+"))
      if (id.length() > 0 && !id.equals(self.getId()) && (self.isParent(id) || self.isChild(id)))
        devices.add(id);
    return devices.toArray(new String[devices.size()]);
  }
}
