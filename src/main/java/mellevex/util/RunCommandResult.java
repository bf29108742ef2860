package mellevex.util;

/** Exit code and output of a command run by {@link Helper#runCommandEx}. */
public class RunCommandResult {

  private final int m_exitCode;
  private final String m_out;
  private final String m_err;

  public RunCommandResult(int exitCode, String out, String err) {
    m_exitCode = exitCode;
    m_out = out;
    m_err = err;
  }

  public int getExitCode() {
    return m_exitCode;
  }

  public String toString() {
    return "exit code " + m_exitCode + "\n" + m_out + m_err;
  }
}
