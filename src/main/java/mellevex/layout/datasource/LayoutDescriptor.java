package mellevex.layout.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The list pages and the table of a list type that a layout adds; none are registered yet. */
public class LayoutDescriptor {

  /**
   * Nothing puts entries here, so no list types are known and getLD4ListType gives null.
   */
  private static final Map<Integer, LayoutDescriptor> BY_LIST_TYPE = new HashMap<Integer, LayoutDescriptor>();

  public List<String> m_lpages;
  public String m_stable;

  public static Set<Integer> getKnownListTypes() {
    // A live view of the map's keys, not a copy.
    return BY_LIST_TYPE.keySet();
  }

  public static LayoutDescriptor getLD4ListType(int listType) {
    return BY_LIST_TYPE.get(listType);
  }
}
