package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/** Named locks: lock blocks until no other holder has the key. */
public class LockMgr {

  private final Set<String> m_locked = new HashSet<String>();

  public synchronized void lock(String key) {
    // Checked again after every wake-up, since notifyAll wakes all waiters.
    while (m_locked.contains(key)) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // On interrupt this returns without the key and keeps the interrupt flag set.
        return;
      }
    }
    m_locked.add(key);
  }

  public synchronized void release(String key) {
    // Any caller can release a key, holder or not.
    m_locked.remove(key);
    notifyAll();
  }
}
