package mellevex.jsputil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

/** Study queries for the pages and the study tasks. */
public class StudyToolbox {

  private static String studyValue(String study, String column) throws SQLException {
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "SELECT " + column + " FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?")) {
      ps.setString(1, study);
      // The result set is closed together with the statement.
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** An order (a scheduled study without images) has MAINST below 0. */
  public static boolean isOrder(String study) {
    try {
      String mainst = studyValue(study, "MAINST");
      // A missing study or empty MAINST gives false. A non-numeric MAINST is logged and also gives
      // false.
      return mainst != null && Integer.parseInt(mainst) < 0;
    } catch (SQLException | NumberFormatException e) {
      Helper.defaultCatch(e);
      return false;
    }
  }

  /** The source study of the study's group (SRCSTUDY); the study itself when it has no group. */
  public static String getSourceStudyDB(String study) throws SQLException {
    String src = studyValue(study, "SRCSTUDY");
    // An empty SRCSTUDY counts as no group.
    return src == null || src.isEmpty() ? study : src;
  }

  /**
   * Sorts the study's object files (FNAME of OBJECTTBL) by the rules: those that a rule selects go to
   * toDel, the others to toKeep (when not null). A rule is &lt;column of OBJECTTBL&gt;=&lt;value&gt;, * in the
   * value matching any text. False when a rule cannot be read.
   */
  public static boolean collectObjectsByRules(String study, Collection<String> rules, Set<String> toDel, Set<String> toKeep) {
    StringBuilder select = new StringBuilder();
    for (String rule : rules) {
      int eq = rule.indexOf('=');
      // The column name goes straight into the SQL, so only word characters are let through. The
      // value is bound as a parameter. On a bad rule nothing is added to the sets.
      if (eq < 1 || !rule.substring(0, eq).trim().matches("\\w+"))
        return false;
      // Each rule becomes one "col LIKE ?" and the rules are joined by OR. For example
      // "MODALITY=C*" gives "MODALITY LIKE ?" with "C%".
      select.append(select.length() == 0 ? "" : " OR ").append(rule.substring(0, eq).trim()).append(" LIKE ?");
    }
    // With no rules SEL is 0, so every file goes to toKeep.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT FNAME, "
        + (select.length() == 0 ? "0" : select.toString()) + " AS SEL FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?")) {
      int i = 1;
      for (String rule : rules)
        ps.setString(i++, rule.substring(rule.indexOf('=') + 1).trim().replace("%", "\\%").replace('*', '%'));
      ps.setString(i, study);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        if (rs.getInt("SEL") > 0)
          toDel.add(rs.getString("FNAME"));
        else if (toKeep != null)
          toKeep.add(rs.getString("FNAME"));
      }
      // After an SQL error the sets may already hold part of the files.
      return true;
    } catch (SQLException e) {
      Helper.ERRORLOG("StudyToolbox", "collectObjectsByRules " + rules + ": " + e);
      return false;
    }
  }

  /** The rules as the operation log's PARTIAL field shows them. */
  public static String rules2log(Collection<String> rules) {
    return "rules: " + String.join("; ", rules);
  }

  /**
   * Writes the study's "Study Open Information" to outSR: a DICOM Basic Text SR (explicit VR little
   * endian) whose text names the study, its object files (fileNames; null: all files of the study
   * in OBJECTTBL), the PbR file and the coercion file.
   */
  public static void generateBlueLineSRs(String studyUID, Set<String> fileNames, File outSR, File pbrFile, File coercionFile) throws SQLException, IOException {
    Set<String> names = fileNames;
    // A TreeSet, so the listed names come out sorted.
    if (names == null) {
      names = new TreeSet<String>();
      try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID=?")) {
        ps.setString(1, studyUID);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          names.add(rs.getString(1));
      }
    }
    StringBuilder text = new StringBuilder("Study Open Information\r\nStudy: " + studyUID + "\r\n");
    for (String name : names)
      text.append("Object: ").append(name).append("\r\n");
    if (pbrFile != null)
      text.append("PbR: ").append(pbrFile.getName()).append("\r\n");
    if (coercionFile != null)
      text.append("Coercion: ").append(coercionFile.getName()).append("\r\n");
    String sopClass = "1.2.840.10008.5.1.4.1.1.88.11";
    // A UUID read as a 128-bit number gives at most 39 digits, so the UID stays within 44
    // characters.
    String instance = "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    // File Meta Information Version, the bytes 00 01.
    dicomElement(meta, 0x0002, 0x0001, "OB", new byte[] { 0, 1 });
    dicomElement(meta, 0x0002, 0x0002, "UI", sopClass);
    dicomElement(meta, 0x0002, 0x0003, "UI", instance);
    // Explicit VR little endian, the encoding that dicomElement writes.
    dicomElement(meta, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
    try (OutputStream out = new FileOutputStream(outSR)) {
      // A 128-byte zero preamble, then the "DICM" prefix.
      out.write(new byte[128]);
      out.write("DICM".getBytes(StandardCharsets.US_ASCII));
      // The group length counts the bytes of the meta elements that follow. This is why they are
      // buffered in meta first.
      dicomElement(out, 0x0002, 0x0000, "UL", ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(meta.size()).array());
      meta.writeTo(out);
      dicomElement(out, 0x0008, 0x0016, "UI", sopClass);
      dicomElement(out, 0x0008, 0x0018, "UI", instance);
      dicomElement(out, 0x0008, 0x0060, "CS", "SR");
      dicomElement(out, 0x0020, 0x000D, "UI", studyUID);
      dicomElement(out, 0x0040, 0xA040, "CS", "TEXT");
      dicomElement(out, 0x0040, 0xA160, "UT", text.toString());
    }
  }

  private static void dicomElement(OutputStream out, int group, int element, String vr, String value) throws IOException {
    // Characters outside ISO-8859-1 are written as '?'. An odd length gets one 0 byte. For VRs
    // other than UI that byte becomes a space.
    byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
    if (b.length % 2 == 1)
      b = Arrays.copyOf(b, b.length + 1);
    if (!"UI".equals(vr) && b.length > 0 && b[b.length - 1] == 0)
      b[b.length - 1] = ' ';
    dicomElement(out, group, element, vr, b);
  }

  private static void dicomElement(OutputStream out, int group, int element, String vr, byte[] value) throws IOException {
    // OB and UT take two reserved bytes and a 4-byte length. Other VRs take a 2-byte length, cast
    // to short, so their values must stay below 65536 bytes.
    boolean longForm = "OB".equals(vr) || "UT".equals(vr);
    ByteBuffer head = ByteBuffer.allocate(longForm ? 12 : 8).order(ByteOrder.LITTLE_ENDIAN);
    head.putShort((short) group).putShort((short) element).put(vr.getBytes(StandardCharsets.US_ASCII));
    if (longForm)
      head.putShort((short) 0).putInt(value.length);
    else
      head.putShort((short) value.length);
    out.write(head.array());
    out.write(value);
  }

  /** The study's source-study record (SRCSTUDY), or null when it has none. */
  public static String getSourceStudyDB(String study, boolean flag) throws SQLException {
    String src = studyValue(study, "SRCSTUDY");
    // Unlike the one-argument overload, this gives null rather than the study itself.
    return src == null || src.isEmpty() ? null : src;
  }

  /** The source study of the study (the study itself when it has no source record). */
  public static String getSourceStudy(String study) throws SQLException {
    return getSourceStudyDB(study);
  }

  /** A one-row result of the study over every field of the study table. */
  public static Result getSingleStudyResult(IMSession session, String study) throws SQLException, IMException {
    TableParams tp = new TableParams();
    tp.setFields(IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("STUDYTBL")).toArray(new String[0]));
    // The study is bound as the only parameter of the WHERE clause.
    return new SQLResult(IMBaseFieldManager.DEFAULTFIELDMANAGER, tp, null) {
      protected String createWhereClause() {
        return " WHERE STYIUID=?";
      }

      protected void setQueryParameters(PreparedStatement ps) throws SQLException {
        ps.setString(1, study);
      }
    };
  }
}
