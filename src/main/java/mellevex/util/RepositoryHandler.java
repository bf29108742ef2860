package mellevex.util;

import java.io.File;

import mellevex.imsession.IMEnvBase;

/**
 * The study repositories: DATA holds the DICOM objects, PROCESSED the derived files (.desc,
 * thumbnails), CACHE the frame rasters and renditions. The setting REPOSITORY_&lt;name&gt; gives each
 * root; a study's directory is &lt;root&gt;/&lt;study UID&gt;.
 */
public class RepositoryHandler {

  public static final String DATA = "DATA";
  public static final String PROCESSED = "PROCESSED";
  public static final String CACHE = "CACHE";

  static File studyDir(String repo, String study) {
    // Absolute even when REPOSITORY_<repo> is relative, so returned paths can be compared with
    // other absolute paths.
    return new File(IMEnvBase.getEnv("REPOSITORY_" + repo), study).getAbsoluteFile();
  }

  /** The study's directory in the repository, made if missing; null when it cannot be made. */
  public static String createDirectory(String repo, String study, boolean flag) {
    File dir = studyDir(repo, study);
    // An existing directory is returned without calling mkdirs.
    if (!dir.isDirectory() && !dir.mkdirs())
      return null;
    return dir.getPath();
  }

  /** The study's directory in the repository, or null when the study is not there. */
  public static String getLocation(String repo, String study) {
    File dir = studyDir(repo, study);
    return dir.isDirectory() ? dir.getPath() : null;
  }

  /** Deletes the entry <tt>name</tt> of the repository: a study's directory, or a file such as &lt;study&gt;.ima. */
  public static void removeResource(String repo, String name) {
    Helper.removeDirectoryRecursively(new File(IMEnvBase.getEnv("REPOSITORY_" + repo), name).getPath());
  }

  /** 0 when the study's directory is in the repository (fast or slow storage), 4 when it is not found. */
  public static int checkResourceStatus(String repo, String study) {
    // The fast root is checked first. The slow copy is found under the repository name (DATA,
    // PROCESSED, CACHE), not under the REPOSITORY_ setting.
    return getLocation(repo, study) != null || new File(IMEnvBase.getEnv("SLOW_REPOSITORY") + "/" + repo, study).isDirectory() ? 0 : 4;
  }

  /**
   * Moves the study's directory from slow storage ($SLOW_REPOSITORY/&lt;repo&gt;/&lt;study&gt;) back to
   * the repository's fast root; the new location, or null when nothing was moved.
   */
  public static String unAge(String repo, String study) {
    File slow = new File(IMEnvBase.getEnv("SLOW_REPOSITORY") + "/" + repo, study);
    File fast = studyDir(repo, study);
    // Never moves over an existing fast directory, so two copies of a study are never merged.
    if (!slow.isDirectory() || fast.exists())
      return null;
    // renameTo needs the fast root to exist. It may also fail across file systems, which returns
    // null.
    fast.getParentFile().mkdirs();
    return slow.renameTo(fast) ? fast.getPath() : null;
  }
}
