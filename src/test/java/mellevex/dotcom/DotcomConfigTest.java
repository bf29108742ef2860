/*
 * Checks the device-tree configuration read from the "dotcomconfig" test home. It covers who this
 * device is, its children and hubs, the files written when the tree loads, routes and levels in
 * the tree, service lists taken from device settings, and the text format that configuration
 * fields are parsed from and saved to. Most tests share the instance returned by
 * DotcomConfig.getConfig(). One test builds a small tree from text and deserializes it into a
 * fresh DotcomConfig, and the last test loads hand-written files through load().
 */
package mellevex.dotcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.TestHome;

public class DotcomConfigTest {

  /**
   * Root of the test home; every derived file the tests read is resolved against it.
   */
  static Path home;

  @BeforeClass
  public static void setUpClass() throws Exception {
    // Chosen once before any test, so the shared configuration and the files under var/ all come
    // from this home.
    home = TestHome.use("dotcomconfig");
  }

  @Test
  public void loadsTheTreeWritesDerivedFilesAndAnswersQueries() throws Exception {
    DotcomConfig config = DotcomConfig.getConfig();
    assertEquals("central", DotcomConfig.selfId());
    assertTrue(DotcomConfig.selfDevice().isDbOnly());
    assertArrayEquals(new String[] { "hub1", "hub2" }, DotcomConfig.selfChildren());
    // Both arguments name central, and the answer is its two children in tree order.
    assertEquals(Arrays.asList("hub1", "hub2"), config.getHubs("central", "central"));

    // messageFlow.cfg is written as a side effect of obtaining the configuration, and its first
    // line names the file it was derived from.
    String flow = TestHome.read(home.resolve("var/iface/messageFlow.cfg"));
    assertTrue(flow.startsWith("# Derived from var/conf/dotcom.jcfg\n"));
    assertTrue(flow.contains("HasHL7=true") && flow.contains("HasScheduler=true")
        && flow.contains("UpdatePatientInStudiesNewerThan=30"));
    assertTrue(config.hasHl7InEnterprise());
    // central is the top of the tree, as getTopMostDevice shows below, so there is no device above
    // it whose scheduler could count.
    assertFalse(config.hasSchedulerAbove());
    assertTrue(TestHome.read(home.resolve("var/dicom/devices/hub1.info")).contains("AE_TITLE=HUB1"));
    assertTrue(TestHome.read(home.resolve("var/dicom/devices/central.info")).contains("DbOnly=true"));

    StringWriter dump = new StringWriter();
    config.print(dump);
    assertTrue(dump.toString().startsWith("Self ID: central\n"));
    // The dump indents each child by two spaces under its parent and marks this device with
    // "(self)" and a DB-only device with "[DB only]".
    assertTrue(dump.toString().contains("Tree:\ncentral (self) [DB only]\n  hub1\n  hub2\n"));
  }

  @Test
  public void routesGoThroughTheTree() throws Exception {
    DotcomConfig config = DotcomConfig.getConfig();
    DotcomDevice hub1 = config.getDevice("hub1"), hub2 = config.getDevice("hub2"), central = config.getDevice("central");
    assertEquals("hub1", config.getServerNameTowards("hub1"));
    // A device id that is not in the tree gives null rather than an exception.
    assertNull(config.getServerNameTowards("nowhere"));
    // The route from hub1 to hub2 is listed from the target back to the source: hub2, then the
    // common parent central, then hub1.
    assertEquals(Arrays.asList("hub2", "central", "hub1"), config.getRoute(hub1, hub2));
    assertTrue(config.isAbove(hub1, central));
    assertFalse(config.isAbove(central, hub1));
    assertEquals(Arrays.asList("central", "hub1", "hub2"), config.getSubtree("central"));
    assertSame(central, config.getTopMostDevice());
    // The parsed tree puts ent under top, which has MultipleClusters set, so the topmost device of
    // a single enterprise is ent and not top.
    DCRoot tree = new DCRoot("DotcomConfig");   // an enterprise "ent" below a multi-cluster top
    tree.parseFrom("<DotcomConfig><DeviceTable><DotcomDevice><Id>top</Id><Settings><MultipleClusters>true</MultipleClusters></Settings>"
        + "</DotcomDevice><DotcomDevice><Id>ent</Id><Parent>top</Parent></DotcomDevice><DotcomDevice><Id>central</Id><Parent>ent</Parent></DotcomDevice></DeviceTable></DotcomConfig>");
    DotcomConfig multi = new DotcomConfig();
    multi.dcDeserialize(tree);
    assertEquals("ent", multi.getTopMostDeviceInSingleEnterprise().getId());
    // central itself is DB-only, yet the answer for the route down to hub2 is false.
    assertFalse(config.isDbOnlyServerOnRouteTo("hub2"));
  }

  @Test
  public void serviceListsFollowTheDeviceSettings() throws Exception {
    DotcomConfig config = DotcomConfig.getConfig();
    assertEquals(Arrays.asList("@hub1"), config.getArchiveServers());
    assertEquals(Arrays.asList("PACS@hub1"), config.getQRDevices(true));
    assertArrayEquals(new String[] { "PACS" }, config.getMoveTargetDevices());
    assertArrayEquals(new String[] { "central" }, config.getHl7Servers());
    assertEquals(MultihubDeleteMode.OBSOLETE, config.getMultihubDeleteMode());
  }

  @Test
  public void configTextRoundTripsAndBadTextIsRefused() throws Exception {
    DCRoot root = new DCRoot("R");
    DCCompositeField inner = new DCCompositeField("Inner");
    inner.addSubField(new DCSimpleField("Value", "a<b & c>\nd"));
    root.addSubField(inner);
    StringWriter text = new StringWriter();
    root.save(text);

    DCRoot back = new DCRoot("R");
    // The two NUL characters after the saved text must not stop the parse.
    back.parseFrom(text + "\0\0");
    DCField value = back.getSubFields()[0];
    // The '<', '&' and '>' characters and the newline in the value come back unchanged after save
    // and parse.
    assertEquals("a<b & c>\nd", ((DCSimpleField) ((DCCompositeField) value).getSubFields()[0]).getValue());

    // The four inputs are a wrong root name, empty text, an inner element left unclosed, and a
    // closing tag with no opening tag; each one must raise DCException.
    for (String bad : new String[] { "<Other></Other>", "", "<R><Value>x</R>", "</R>" })
      try {
        new DCRoot("R").parseFrom(bad);
        fail(bad);
      } catch (DCException expected) {
      }
  }

  @Test
  public void aFileWithoutDeviceTableOrSelfDeviceDoesNotLoad() throws Exception {
    File file = home.resolve("var/conf/other.jcfg").toFile();
    TestHome.write(file.toPath(), "<DotcomConfig><Nothing>x</Nothing></DotcomConfig>");
    // The first file has no DeviceTable and the second has a table without this device, so load
    // returns false for both.
    assertFalse(new DotcomConfig().load(file));
    TestHome.write(file.toPath(), "<DotcomConfig><DeviceTable><DotcomDevice><Id>x</Id></DotcomDevice></DeviceTable></DotcomConfig>");
    assertFalse(new DotcomConfig().load(file));
  }
}
