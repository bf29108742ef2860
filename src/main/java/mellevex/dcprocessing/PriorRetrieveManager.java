package mellevex.dcprocessing;

import java.util.HashSet;
import java.util.Set;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;

/** Decides which priors of a study are retrieved automatically. */
public class PriorRetrieveManager {

  public static SinglePriorRetrieveManager createSingleRetrieveManager(IMSession session, String study) {
    return new SinglePriorRetrieveManager(study);
  }

  /** The priors of one study: the first AutoRetrieveCount rows of its result (newest first, local before Q/R), the study itself left out. */
  public static class SinglePriorRetrieveManager {

    private final String m_study;
    private final Set<String> m_autoRetrieve = new HashSet<String>();

    SinglePriorRetrieveManager(String study) {
      m_study = study;
    }

    /** Marks the priors of the result in its order and rewinds it; null, or the error text. */
    public String process(RelevantResult result, IMSession session) {
      PriorToolbox.m_retrieveConfigReader.checkAndLoad();
      // A count of 0 or less reads no rows.
      int count = ((PriorRetrieveConfig) PriorToolbox.m_retrieveConfigReader.getConfiguration()).getAutoRetrieveCount();
      // Cleared so that each call starts afresh.
      m_autoRetrieve.clear();
      // The size is tested first so no row is read once count priors are marked; the study itself,
      // null UIDs and repeated UIDs do not count toward it.
      while (m_autoRetrieve.size() < count && result.next()) {
        String uid = result.getValue("SYUI");
        if (uid != null && !uid.equals(m_study))
          m_autoRetrieve.add(uid);
      }
      // Rewound so the caller reads the result from the start; a failed rewind is an error only
      // when priors were wanted.
      if (!result.reset() && count > 0)
        return "the priors of " + m_study + " could not be read";
      return null;
    }

    public boolean isAutoRetrieveStudy(String study) {
      return m_autoRetrieve.contains(study);
    }
  }
}
