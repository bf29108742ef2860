package mellevex.util;

import java.util.Arrays;
import java.util.Collection;

import mellevex.imsession.IMEnvBase;

/**
 * What $SR_HOME/bin/obsolete recorded for a study, read from its record $SR_HOME/var/&lt;study&gt;.rec:
 * WHOLE=yes (--whole), OBJECTS the obsolete object files (--objects), INVALIDATE_DATE and
 * INVALIDATE_TIME (--invalidate).
 */
public class ObsolescenceInfo {

  private final IMProperties m_record = new IMProperties();

  public static ObsolescenceInfo getObsInfoForStudy(String study) {
    ObsolescenceInfo info = new ObsolescenceInfo();
    // A missing record leaves it empty, so hasObsoleteInfo is false.
    info.m_record.recRead(IMEnvBase.getEnv("SR_HOME") + "/var/" + study + ".rec");
    return info;
  }

  public boolean hasObsoleteInfo() {
    return !m_record.isEmpty();
  }

  public static boolean isStudyObsolete(String study) {
    // Only the exact value "yes" counts.
    return "yes".equals(getObsInfoForStudy(study).m_record.getProperty("WHOLE"));
  }

  public Collection<String> getObsoleteObjects() {
    String objects = m_record.getProperty("OBJECTS");
    // Runs of spaces separate the names: " a  b " gives [a, b]; an empty value gives [""]. The
    // list has a fixed size.
    return objects == null ? null : Arrays.asList(objects.trim().split(" +"));
  }

  public String getInvalidationDate() {
    return m_record.getProperty("INVALIDATE_DATE");
  }

  public String getInvalidationTime() {
    return m_record.getProperty("INVALIDATE_TIME");
  }
}
