/*
 * Parses the sample CT file with DicomParser and checks element lines in the text of its dataset.
 * A second test checks that a file which is not DICOM makes parse return false.
 */
package mellevex.dicom;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;

/** herelo run on a plain file, its dataset read back. */
public class DicomParserTest {

  @BeforeClass
  public static void setUp() throws Exception {
    TestHome.use("dicomparser");
  }

  @Test
  public void readsDatasetOfPlainFile() throws Exception {
    DicomParser dp = new DicomParser("src/test/resources/ct1.dcm");
    assertTrue(dp.parse());
    String dataset = dp.getDataset().toString();
    // The dataset text is the failure message, so a mismatch shows the whole dataset.
    assertTrue(dataset, dataset.contains("(0028,0010) US 6\n(0028,0011) US 10"));
    assertTrue(dataset, dataset.contains("(0020,000D) UI 1.2.3.13"));
  }

  @Test
  public void failsOnNonDicomFile() throws Exception {
    assertFalse(new DicomParser("pom.xml").parse());
  }
}
