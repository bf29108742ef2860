package mellevex.util;

/** The exit code and the captured output of a command run by Helper.runCommandEx. */
public class RunCommandResult {

  private final int m_exitCode;
  private final String m_output;
  private final String m_error;

  public RunCommandResult(int exitCode, String output, String error) {
    m_exitCode = exitCode;
    // Null becomes "", so the getters and toString never show "null".
    m_output = output == null ? "" : output;
    m_error = error == null ? "" : error;
  }

  public int getExitCode() { return m_exitCode; }

  /** The captured stdout, never null. */
  public String getOutput() { return m_output; }

  /** The captured stderr, never null. */
  public String getError() { return m_error; }

  public String toString() {
    // stdout and stderr are joined with no separator. For example, exit 1, "ok\n" and "bad" give
    // "exit 1: ok\nbad".
    return "exit " + m_exitCode + ": " + m_output + m_error;
  }
}
