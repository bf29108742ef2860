package mellevex.util;

/** One entry of the operation log: its level, the operation and its fields, written as one line. */
public class OperLogEntry {

  public enum LEVEL { STUDY, OBJECT }

  public enum FIELD { USER, STUDY, PNAME, MODALITY, HOST, FNAME, PARTIAL, MESSAGE }

  private final LEVEL m_level;
  private final String m_operation;
  /**
   * EnumMap keeps declaration order, so fields are always written USER, STUDY, ... whatever the
   * order they were set in.
   */
  private final java.util.EnumMap<FIELD, String> m_fields = new java.util.EnumMap<FIELD, String>(FIELD.class);

  public OperLogEntry(LEVEL level, String operation) {
    m_level = level;
    m_operation = operation;
  }

  /** A null value leaves the field out. */
  public void setField(FIELD field, String value) {
    if (value == null)
      m_fields.remove(field);
    else
      m_fields.put(field, value);
  }

  /** Writes "level=&lt;level&gt; oper=&lt;operation&gt; FIELD=value ..." at the syslog priority. */
  public void log(Syslog logger, int level) {
    // For example: level=study oper=delete USER="u1" HOST="h".
    StringBuilder line = new StringBuilder("level=" + m_level.name().toLowerCase() + " oper=" + m_operation);
    for (java.util.Map.Entry<FIELD, String> e : m_fields.entrySet())
      line.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
    logger.syslog(level, line.toString());
  }
}
