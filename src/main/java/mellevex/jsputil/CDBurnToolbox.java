package mellevex.jsputil;

import java.io.File;
import java.io.IOException;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** Helpers of the media burning page. */
public class CDBurnToolbox {

  /**
   * A new media ID: the next number of the counter file $DATA/cd/mediaid, which keeps the last one
   * given, padded to eight digits.
   */
  public static synchronized String genMediaID() throws IOException {
    File counter = new File(IMEnvBase.getEnv("DATA"), "cd/mediaid");
    String last = counter.exists() ? Helper.readTextFile(counter.getPath()) : null;
    // A missing or blank counter starts at 1; a stored 41 gives "00000042". Synchronized keeps two
    // calls in this process from getting one ID.
    long next = (last == null || last.trim().isEmpty() ? 0 : Long.parseLong(last.trim())) + 1;
    Helper.writeTextFile(counter.getPath(), next + "\n");
    return String.format("%08d", next);
  }
}
