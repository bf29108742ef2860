package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/** One entry of the operation log: <tt>LEVEL operation FIELD=value ...</tt>. */
public class OperLogEntry {

  public enum LEVEL { STUDY }

  public enum FIELD { USER, STUDY, PNAME, MODALITY, HOST }

  private final LEVEL m_level;
  private final String m_operation;
  private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

  public OperLogEntry(LEVEL level, String operation) {
    m_level = level;
    m_operation = operation;
  }

  public void setField(FIELD field, String value) {
    m_fields.put(field, value);
  }

  /** Writes the entry to <tt>logger</tt> with the syslog priority <tt>level</tt>. */
  public void log(Syslog logger, int level) {
    StringBuilder sb = new StringBuilder(m_level + " " + m_operation);
    for (Map.Entry<FIELD, String> e : m_fields.entrySet())
      sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
    logger.syslog(level, sb.toString());
  }
}
