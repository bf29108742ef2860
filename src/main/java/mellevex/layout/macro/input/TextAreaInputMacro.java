/*
 * Renders a text field as an HTML textarea when the page is in editing mode and the source allows
 * editing, and as read-only HTML otherwise. checkProperties reads the column count, row count and
 * preformatted flag from macro properties; the defaults are 70, 16 and false. Values wrapped in
 * <rich>…</rich> are shown through getText rather than raw. In read-only mode, a stored HTML
 * version replaces the encoded text when isEquivalent accepts the raw value against its checksum.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

public class TextAreaInputMacro extends TextInputMacro
{
	protected static final String COLS = "cols";
	protected static final String ROWS = "rows";
	protected static final String ISPREFORMATTED = "ispreformatted";
	
	protected String cols = "70";
	protected String rows = "16";
	protected boolean isPreformatted = false;
	
	public TextAreaInputMacro(LayoutPart m_part)
	{
		super(m_part);
	}

    @Override
	public void checkProperties() throws IMException
	{
        super.checkProperties();
        
        cols = getProperty(COLS, cols);
        rows = getProperty(ROWS, rows);
        // Only the exact string "true" turns this on; any other value leaves it off.
        isPreformatted = getProperty(ISPREFORMATTED, "false").equals("true");
    }
	public String getHtml(String pre, OperatingMode mode, LayoutDataSource source, String postFix)
	{
		String value = getValue(source, postFix);
		String HTMLvalue = getHTMLValue(source);
		String valueCS = getChecksum(source);
		// Kept before the null-to-empty replacement, so isEquivalent still sees a null value as
		// null.
		String stdValue = value;	// remember this for equivalence test

		if (value == null) value = "";
		if (HTMLvalue == null) HTMLvalue = "";
		
		String htmlText;
		if (value.startsWith("<rich>") && value.endsWith("</rich>"))
		{
		    String text = getText(source, postFix);

			// Both branches pick the same encoding flags and differ only in their source text. The
			// last flag is false when preformatted or editing, and true otherwise.
			if (isPreformatted || (mode.equals(EDITING) && source.isEditable(m_field)))
				htmlText = Helper.htmlEncode(text, false, false);
			else
				htmlText = Helper.htmlEncode(text, false, true);
		}
		else
		{
			if (isPreformatted || (mode.equals(EDITING) && source.isEditable(m_field)))
				htmlText = Helper.htmlEncode(value, false, false);
			else
				htmlText = Helper.htmlEncode(value, false, true);
		}
		
		if (mode.equals(EDITING) && source.isEditable(m_field))
		{
		    String fieldName = source.getFormInputName(m_field);
		    
		    // The counter form fields are named after the input plus "wc" and "cc". The onChange
		    // and onKeyup handlers reach them under saveForm.
		    String counterName = fieldName + "wc";
		    String charcounterName = fieldName + "cc";
		    
		    String htmlWordCount = "self.document.saveForm."+counterName;
			String htmlCharCount = "self.document.saveForm."+charcounterName;
		    
			// Hard wrap makes the browser submit the visible line breaks, which preformatted text
			// needs.
			pre += "<TEXTAREA wrap="+(isPreformatted ? "hard":"soft")+" name=\""+fieldName+"\" id=\""+fieldName+"\" spellcheck=true rows="+rows+" cols="+cols+" ";
		    pre += "onChange=\"doEditChange(this,"+htmlWordCount+","+htmlCharCount+");\" ";
			pre += "onKeyup=\"count(this,"+htmlWordCount+","+htmlCharCount+");\">";

			pre += htmlText;
			pre += "</textarea>\n";
			// Emitted after the textarea so the script registers an element that already exists.
			pre += "<script language=javascript>registerInput(\""+fieldName+"\",false);</script>";
        }
        else
        {
        	// show the stored HTML version if the value matches its checksum
        	if (isEquivalent(stdValue, valueCS))
        	{
        		// The stored HTML is inserted as is, inside the div.
        		pre += "<DIV class=\"rteIntDiv\">"+HTMLvalue+"</DIV>";
        	}
        	else
        	{
        		// The pre element keeps the whitespace of read-only preformatted text.
        		if (isPreformatted)
        			htmlText = "<pre>"+htmlText+"</pre>";
        		
				pre += htmlText;
        	}
        }
		
		return pre;
    }
	
	protected String getFieldName()
	{
		// Falls back to the raw field ID when no UI name is defined.
		String fieldName = getFieldUIName(m_field.m_sfieldID);
		if (null != fieldName)
			return fieldName;
		return m_field.m_sfieldID;
	}
	
	protected String getValue(LayoutDataSource source)
	{
		return getValue(source, null);
	}

	public String getFocusID(DBLayoutDataSource destinationSource) {
		return null;
	}
}
