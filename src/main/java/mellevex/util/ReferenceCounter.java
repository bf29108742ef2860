package mellevex.util;

import java.io.File;
import java.util.LinkedHashSet;

import mellevex.imsession.IMEnvBase;

/**
 * A reference counter of a study resource: the file $REFCOUNT_VAR/&lt;type&gt;/&lt;DirHash(study)&gt;
 * (types STUDYDB, STUDYDIR; the id is the study UID) or, for OBJECTFILE (id &lt;study&gt;/&lt;file&gt;),
 * the file &lt;file&gt; in the folder $REFCOUNT_VAR/OBJECTFILE/&lt;DirHash(study)&gt;. It lists its referrers,
 * one a line; the file goes when the last referrer goes.
 */
public class ReferenceCounter {

  private final File m_file;
  private final LinkedHashSet<String> m_referrers = new LinkedHashSet<String>();

  public ReferenceCounter(String type, String id) {
    // Only OBJECTFILE ids are split, at the first slash, and only the study part is hashed; for
    // other types the whole id is hashed. For example, "1.2.3/ct1" gives <DirHash("1.2.3")>/ct1.
    int slash = "OBJECTFILE".equals(type) ? id.indexOf('/') : -1;
    String path = slash < 0 ? DirHash.getHashed(id) : DirHash.getHashed(id.substring(0, slash)) + "/" + id.substring(slash + 1);
    m_file = new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + type + "/" + path);
  }

  /** Reads the referrers; false when the counter does not exist. */
  public boolean load() {
    // Clears first, so a reused counter never keeps referrers from a file that has since been
    // deleted.
    m_referrers.clear();
    if (!m_file.isFile())
      return false;
    // Blank lines are skipped, so the trailing newline written by save adds no empty referrer.
    for (String line : Helper.readTextFile(m_file.getPath()).split("\n"))
      if (line.length() > 0)
        m_referrers.add(line);
    return true;
  }

  void save() {
    // An empty set deletes the file instead of writing an empty one, so "no file" and "no
    // referrers" mean the same.
    if (m_referrers.isEmpty())
      m_file.delete();
    else
      Helper.writeTextFile(m_file.getPath(), String.join("\n", m_referrers) + "\n");
  }

  public void removeAllReferrers() {
    m_referrers.clear();
    save();
  }

  /** Drops the referrer from the counter; false when the counter did not hold it. */
  public static synchronized boolean removeReference(String type, String id, String referrer) {
    ReferenceCounter rc = new ReferenceCounter(type, id);
    // A missing counter and an unknown referrer both return before save, so the file is left
    // untouched.
    if (!rc.load() || !rc.m_referrers.remove(referrer))
      return false;
    rc.save();
    return true;
  }

  public java.util.Enumeration<String> referrers() {
    return java.util.Collections.enumeration(m_referrers);
  }

  public boolean containsReferrer(String referrer) {
    return m_referrers.contains(referrer);
  }

  /** Adds the referrer to the counter, making the counter when it is missing. */
  public static synchronized void addReference(String type, String id, String referrer) {
    ReferenceCounter rc = new ReferenceCounter(type, id);
    rc.load();
    // LinkedHashSet.add is false for a duplicate, so a repeated referrer writes nothing.
    if (rc.m_referrers.add(referrer)) {
      // The DirHash folder may not exist yet for a new counter.
      rc.m_file.getParentFile().mkdirs();
      rc.save();
    }
  }
}
