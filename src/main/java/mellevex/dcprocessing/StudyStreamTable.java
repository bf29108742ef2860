package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

/**
 * The studies a viewer streams from: their UIDs separated by ';', indexed from 0 by the rows of
 * the image stream tables.
 */
public class StudyStreamTable {

  private final String[] m_studies;

  public StudyStreamTable(ImageStreamer owner, String table) {
    // A null table gives no studies, so isValid is false.
    m_studies = table == null ? new String[0] : table.split(";");
  }

  public boolean isValid() {
    for (String study : m_studies)
      if (study.isEmpty() || study.contains("/") || study.startsWith("."))
        return false;
    return m_studies.length > 0;
  }

  /** The CACHE directory of the study, where Frame writes its renditions; null for an unknown index. */
  public String getPathForStudy(int studyIdx) {
    if (studyIdx < 0 || studyIdx >= m_studies.length)
      return null;
    return RepositoryHandler.createDirectory(RepositoryHandler.CACHE, m_studies[studyIdx], false);
  }
}
