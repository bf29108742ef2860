package mellevex.layout.macro.input;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.LayoutMacro;

/**
 * A macro showing a text field (property <tt>field</tt>). A rich text editor keeps the value's HTML in
 * the field named by <tt>htmlfield</tt> and the MD5 (hex) of the value it was made from in the field
 * named by <tt>checksumfield</tt>.
 */
public abstract class TextInputMacro extends LayoutMacro {

  protected FieldPointer m_field;
  private FieldPointer m_htmlField;
  private FieldPointer m_checksumField;

  public TextInputMacro(LayoutPart part) {
    super(part);
  }

  @Override
  public void checkProperties() throws IMException {
    String field = getProperty("field", null);
    // Only field is required. Without htmlfield or checksumfield, their getters give null.
    if (field == null)
      throw new IMException("The layout part names no field");
    m_field = new FieldPointer(field);
    String html = getProperty("htmlfield", null);
    m_htmlField = html == null ? null : new FieldPointer(html);
    String checksum = getProperty("checksumfield", null);
    m_checksumField = checksum == null ? null : new FieldPointer(checksum);
  }

  protected String getValue(LayoutDataSource source, String postFix) {
    // A repeated part appends postFix to the field ID, as in "NOTE"+"_2" = "NOTE_2". The html and
    // checksum fields never get it.
    return source.getValue_(postFix == null ? m_field : new FieldPointer(m_field.m_sfieldID + postFix));
  }

  protected String getHTMLValue(LayoutDataSource source) {
    return m_htmlField == null ? null : source.getValue_(m_htmlField);
  }

  protected String getChecksum(LayoutDataSource source) {
    return m_checksumField == null ? null : source.getValue_(m_checksumField);
  }

  /** The plain text of a <tt>&lt;rich&gt;...&lt;/rich&gt;</tt> value: line breaks kept, tags dropped. */
  protected String getText(LayoutDataSource source, String postFix) {
    String value = getValue(source, postFix);
    if (value == null)
      return null;
    // Break and block-end tags are turned into newlines first, then every other tag is removed. So
    // "a<br>b</p>" gives "a\nb\n".
    String text = value.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
    // &amp; is decoded last so that "&amp;lt;" ends up as "&lt;", not "<".
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&nbsp;", " ").replace("&amp;", "&");
  }

  /** True when <tt>checksum</tt> is that of <tt>value</tt>: the stored HTML still shows it. */
  protected boolean isEquivalent(String value, String checksum) {
    // A missing value or checksum counts as a mismatch.
    if (value == null || checksum == null)
      return false;
    try {
      StringBuilder sb = new StringBuilder();
      // MD5 of the UTF-8 bytes as 32 lowercase hex digits, compared ignoring case.
      for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)))
        sb.append(String.format("%02x", b));
      return sb.toString().equalsIgnoreCase(checksum);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5.
      throw new IllegalStateException(e);
    }
  }

  /** The field's name on screen, or null. */
  protected String getFieldUIName(String fieldId) {
    String colid = DBLayoutDataSource.field2COLID(fieldId);
    // Null when the COLID has no DB column.
    return IMBaseFieldManager.staticGetDbName(colid) == null ? null : IMBaseFieldManager.staticGetUiName(colid);
  }
}
