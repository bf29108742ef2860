package mellevex.jsputil;

import java.io.File;

import mellevex.imsession.IMEnvBase;

/** Documents attached to studies and orders: the files in $ATTACHMENT_DATA/&lt;type&gt;/&lt;id&gt;. */
public class AttachmentManager {

  /** Deletes the empty attachment files kept under the id; with removeFolder also the folder when nothing is left. */
  public static void deleteEmptyGenericID(String type, String id, boolean removeFolder) {
    File dir = new File(IMEnvBase.getEnv("ATTACHMENT_DATA") + "/" + type + "/" + id);
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (File f : files)
      if (f.isFile() && f.length() == 0)
        f.delete();
    if (removeFolder)
      dir.delete();
  }
}
