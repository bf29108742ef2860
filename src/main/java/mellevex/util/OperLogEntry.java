package mellevex.util;

/** One entry of the operation log. */
public class OperLogEntry {

  public enum LEVEL { STUDY }

  public enum FIELD { USER, STUDY, PNAME, MODALITY, HOST }

  public OperLogEntry(LEVEL level, String operation) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setField(FIELD field, String value) {
    throw new UnsupportedOperationException("part 06");
  }

  public void log(Syslog logger, int level) {
    throw new UnsupportedOperationException("part 06");
  }
}
