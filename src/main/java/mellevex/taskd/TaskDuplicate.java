package mellevex.taskd;

import java.util.Objects;

/** The duplicate id of a {@link Collapsible} task: tasks with equal ids do the same work. */
public class TaskDuplicate {

  private final String m_key;
  private final int m_n;

  public TaskDuplicate(String key, int n) {
    m_key = key;
    m_n = n;
  }

  public boolean equals(Object o) {
    // Both key and number must match; two null keys are equal.
    return o instanceof TaskDuplicate && Objects.equals(m_key, ((TaskDuplicate) o).m_key) && m_n == ((TaskDuplicate) o).m_n;
  }

  public int hashCode() {
    // Matches equals, as the daemon's HashSet of ids needs.
    return Objects.hash(m_key, m_n);
  }

  public String toString() {
    return m_key + "/" + m_n;
  }
}
