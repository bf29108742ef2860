package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/** DICOM query/retrieve from the image servers of DEVSERVTBL. */
public class QRToolbox {

  /**
   * Starts the retrieve of the study from <tt>source</tt> to <tt>dest</tt>: a QR_RETRIEVE task of the
   * DICOM component (&lt;DICOM_HOME&gt;.QRRetrieve -s .. -f .. -t .. -u .., only queued here); the study
   * directory gets the referrer qr_&lt;source&gt;_get meanwhile.
   */
  public static Object retrieveStudy(IMScriptContext ctx, String study, String dest, String source, Object x, String user)
      throws IMGeneralException {
    // The values are put in double quotes on the task's command line, so a quote in any of them
    // would end its argument early.
    if ((study + dest + source + user).indexOf('"') >= 0)
      throw new IMGeneralException("Invalid retrieve request for " + study, null, null, null);
    // The referrer is added before the task is queued and is not removed here.
    ReferenceCounter.addReference("STUDYDIR", study, "qr_" + source + "_get");
    ctx.createChildTask("QR_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("DICOM_HOME")) + ".QRRetrieve -s \""
        + study + "\" -f \"" + source + "\" -t \"" + dest + "\" -u \"" + user + "\"", "class");
    return null;
  }
}
