package mellevex.dicom;

import java.io.File;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

/** Registers DICOM objects and places the files that herelo derives from them. */
public class RegisterDicomFile {

  /**
   * Moves what herelo wrote into the parser's working directories to their places: the .desc
   * into the study's PROCESSED directory, every .raw into its CACHE directory; then removes the
   * working directories.
   */
  public static void moveImageTempsToDests(DicomParser dp) {
    String procDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, dp.getStudy(), false);
    String cacheDir = RepositoryHandler.createDirectory(RepositoryHandler.CACHE, dp.getStudy(), false);
    for (String dir : new String[] { dp.getProcessedDirectory(), dp.getCacheDirectory() }) {
      File[] files = dir == null ? null : new File(dir).listFiles();
      if (files == null)
        continue;
      for (File f : files) {
        if (f.getName().endsWith(".desc") && procDir != null)
          Helper.renameTo(f, new File(procDir, f.getName()));
        else if (f.getName().endsWith(".raw") && cacheDir != null)
          Helper.renameTo(f, new File(cacheDir, f.getName()));
      }
    }
    dp.cleanup();
  }
}
