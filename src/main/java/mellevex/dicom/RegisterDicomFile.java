package mellevex.dicom;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;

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
    // Both working directories are scanned for both kinds of file.
    for (String dir : new String[] { dp.getProcessedDirectory(), dp.getCacheDirectory() }) {
      File[] files = dir == null ? null : new File(dir).listFiles();
      if (files == null)
        continue;
      for (File f : files) {
        // Other files, and files whose destination directory is null, stay and are removed with
        // the working directories; rename results are ignored.
        if (f.getName().endsWith(".desc") && procDir != null)
          Helper.renameTo(f, new File(procDir, f.getName()));
        else if (f.getName().endsWith(".raw") && cacheDir != null)
          Helper.renameTo(f, new File(cacheDir, f.getName()));
      }
    }
    // Runs after the moves, so moved files are not removed with the working directories.
    dp.cleanup();
  }

  /** Recomputes the study's object count and modalities from the OBJECTTBL rows it has left. */
  public static void updateStudyOnObjectTable(String study) throws SQLException {
    String objects = IMEnvBase.getEnv("OBJECTTBL");
    // With no objects left N becomes 0, and COALESCE keeps the old MODALITY because GROUP_CONCAT
    // yields NULL; CT and MR objects give "CT\MR".
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + IMEnvBase.getEnv("STUDYTBL")
        + " SET N=(SELECT COUNT(*) FROM " + objects + " WHERE STYIUID=?), MODALITY=COALESCE((SELECT"
        + " GROUP_CONCAT(DISTINCT OMODALITY ORDER BY OMODALITY SEPARATOR '\\\\') FROM " + objects
        + " WHERE STYIUID=?), MODALITY) WHERE STYIUID=?")) {
      // The study UID is bound three times: for the count, for the modalities and for the row
      // updated.
      ps.setString(1, study);
      ps.setString(2, study);
      ps.setString(3, study);
      ps.executeUpdate();
    }
  }

  /** Recomputes the study's report count from the REPORTTBL rows it has left. */
  public static void updateStudyOnReportTable(IMScriptContext ctx, String study, String user) throws SQLException {
    // Reports count toward the study named in their SRCSTUDY.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("UPDATE " + IMEnvBase.getEnv("STUDYTBL")
        + " SET NREPORTS=(SELECT COUNT(*) FROM " + IMEnvBase.getEnv("REPORTTBL") + " WHERE SRCSTUDY=?) WHERE STYIUID=?")) {
      ps.setString(1, study);
      ps.setString(2, study);
      ps.executeUpdate();
    }
  }

  /**
   * Queues the registration of one object of the study again (DICOM_REGISTER: &lt;DICOM_HOME&gt;.Dcreg
   * -s "&lt;study&gt;" -f "&lt;file&gt;", only queued here), which rebuilds its processed and cache data.
   */
  public static void startDcreg(IMScriptContext ctx, String study, String file, Object x, boolean reprocess, Object y,
      boolean z, Object w) {
    // Study and file are passed in double quotes, so they may contain spaces.
    ctx.createChildTask("DICOM_REGISTER", Helper.convertPathForJavaTask(IMEnvBase.getEnv("DICOM_HOME")) + ".Dcreg -s \""
        + study + "\" -f \"" + file + "\"", "class");
  }
}
