package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * A broadcast message shown under the tab bar: <tt>$MAIN_DATA/messages/&lt;name&gt;.msg</tt>, a
 * properties file with <tt>TEXT</tt> (HTML), and <tt>USERS</tt> and <tt>GROUPS</tt> (ids separated by
 * commas) naming whom it is for; without both it is for everyone.
 */
public class IMMessage {

  private Properties m_props = new Properties();

  private static File folder() {
    return new File(IMEnvBase.getEnv("MAIN_DATA"), "messages");
  }

  /** The file names of the messages, <tt>&lt;name&gt;.msg</tt>. */
  public static String[] listMessageFiles() {
    // list gives null when the folder is missing; that becomes an empty array.
    String[] names = folder().list((dir, name) -> name.endsWith(".msg"));
    return names == null ? new String[0] : names;
  }

  public void load(String name) throws IOException {
    // A fresh object, so a second load replaces the old values instead of merging with them.
    m_props = new Properties();
    // The name is given without ".msg".
    try (FileInputStream in = new FileInputStream(new File(folder(), name + ".msg"))) {
      m_props.load(in);
    }
  }

  /** True when the message is for this user or group, or for everyone. */
  public boolean shouldShow(String regID, String regGroup) {
    String users = m_props.getProperty("USERS", "").trim();
    String groups = m_props.getProperty("GROUPS", "").trim();
    if (users.isEmpty() && groups.isEmpty())
      return true;
    // Spaces are removed, so "u1, u2" matches "u1"; a match in either list is enough.
    return Helper.splitIntoSet(users.replace(" ", ""), ",").contains(regID)
        || Helper.splitIntoSet(groups.replace(" ", ""), ",").contains(regGroup);
  }

  public String getMessageHTML(IMSession s) {
    return getPlainMessageHTML(m_props.getProperty("TEXT", ""));
  }

  /** The HTML in a message box. */
  public static String getPlainMessageHTML(String html) {
    return "<TABLE class=MessageBox width=\"100%\" border=1 cellpadding=4 cellspacing=0><TR><TD>" + html + "</TD></TR></TABLE>";
  }
}
