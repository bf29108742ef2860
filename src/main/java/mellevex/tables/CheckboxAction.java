/*
 * Renders one table cell as an HTML checkbox whose name is the column's key and whose value is the
 * row's result field, both HTML-encoded; getContent always leaves the box unchecked.
 */
package mellevex.tables;

import java.io.IOException;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/** A table column of checkboxes: named <tt>m_name</tt>, valued by the row's field <tt>m_field</tt>. */
public class CheckboxAction {

  protected TableProperties m_tableProperties;
  protected String m_name;
  protected String m_field;

  public CheckboxAction(TableProperties tp, String htmlKey, String resultKey, Object x) {
    m_tableProperties = tp;
    m_name = htmlKey;
    m_field = resultKey;
  }

  protected String getCheckbox(String name, String value, boolean checked) {
    return "<input type=\"checkbox\" name=\"" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(value) + "\""
        + (checked ? " checked" : "") + ">";
  }

  /** The cell of row <tt>r</tt>. */
  public String getContent(IMSession is, Result r, String previousContent) throws IOException {
    // A null m_field passes a null value straight to Helper.htmlEncode; the session and
    // previousContent are not used.
    return getCheckbox(m_name, m_field == null ? null : r.getValue(m_field), false);
  }
}
