package mellevex.util;

import java.io.File;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

/** A named lock: the file $LOCK_VAR/&lt;name&gt; holding its owner. */
public class Lock {

  private final String m_name;
  private final String m_owner;
  private final String m_lockFile;

  public Lock(String name, String owner) {
    // The lock file is named after the lock itself, inside LOCK_VAR.
    this(name, owner, new File(IMEnvBase.getEnv("LOCK_VAR"), name).getPath());
  }

  public Lock(String name, String owner, String lockFile) {
    m_name = name;
    m_owner = owner;
    m_lockFile = lockFile;
  }

  /** Takes the lock, breaking a lock held by anybody; the lock file, or null when it cannot be written. */
  public String breakLock() throws IMException {
    File f = new File(m_lockFile);
    try {
      // writeTextFile overwrites, so the file of any other holder is replaced; LOCK_VAR is created
      // when missing.
      Helper.writeTextFile(f.getPath(), m_owner + "\n");
    } catch (RuntimeException e) {
      Helper.ERRORLOG("Lock", "cannot lock " + m_name + ": " + e);
      return null;
    }
    // Null also when the path is not a regular file afterwards.
    return f.isFile() ? f.getPath() : null;
  }

  public boolean unlock() {
    // Deletes the file whoever wrote it; false when there was none.
    return new File(m_lockFile).delete();
  }
}
