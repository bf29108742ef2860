package mellevex.types.enumeration;

import java.io.IOException;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

/** Base of the enumerated field types: the input is a select box of {@link #enumValues()}. */
public class IMTypeEnum extends IMType {

  /** The values offered; none means the plain text input. */
  public String[] enumValues() {
    // Empty here, so inputField falls back to the plain input.
    return new String[0];
  }

  /** True when only the listed values are accepted. */
  protected boolean isStrictEnum(String value, boolean enumerate) {
    // False here, so a type without an override also accepts values outside the list.
    return false;
  }

  public String inputField(String name, String value, Properties prop, IMBaseFieldManager fm, boolean scriptOnly,
      IMSession session) throws IOException {
    String[] values = enumValues();
    if (values.length == 0 || scriptOnly)
      return super.inputField(name, value, prop, fm, scriptOnly, session);
    // The old value goes out as qo_<name>, except when EmptyInit is set.
    String old = prop.containsKey("EmptyInit") ? ""
        : "<INPUT type=hidden name='qo_" + name + "' value='" + Helper.htmlEncode(value) + "'>\n";
    return old + inputSelect(name, value, values, prop, !isStrictEnum(value, true), false);
  }

  /**
   * The input of a field posted whole (<tt>qe_&lt;field&gt;</tt> is <tt>[-]</tt>): a select box
   * <tt>qi_&lt;field&gt;_g</tt> of {@link #enumValues()}; <tt>qiPrefix</tt> is <tt>qi_&lt;field&gt;</tt>.
   */
  protected String inputComposite(String qiPrefix, String value) {
    // substring(3) drops "qi_": qi_AGE gives qe_AGE.
    StringBuilder sb = new StringBuilder("<INPUT type=hidden name=\"qe_" + qiPrefix.substring(3) + "\" value=\"[-]\">"
        + "<SELECT name=\"" + qiPrefix + "_g\">");
    for (String v : enumValues())
      sb.append("<OPTION").append(v.equals(value) ? " SELECTED>" : ">").append(Helper.htmlEncode(v));
    return sb.append("</SELECT>").toString();
  }

  /** The value of a composite input: its select box <tt>g</tt>. */
  public String convertInput(Properties req) throws IMException {
    // Null when no g was posted.
    return req.getProperty("g");
  }
}
