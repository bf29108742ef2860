package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
* This class extends IMTypeEnum, provide display and input for field name
* with select list of HUB.  It is used for Master/Resident
* surrogate fields.
*/
public final class IMTypehu extends IMTypeEnum
{

/**
 * Shared by all instances and reloaded on every getHUBs() call.
 */
static String m_hubs[];

/**
* Loads the HUBs of this device into m_hubs, sorted case-insensitively
**/
static void getHUBs() {
    try {
        DotcomDevice self = DotcomConfig.selfDevice();
        m_hubs = Helper.sortCaseInSensitive(DotcomConfig.getConfig().getHubs(self.getId(), self.getId())
                .toArray(new String[0]));
    } catch (IMException exc) {
        Helper.ERRORLOG("Couldn't get selfdevice, EXCEPTION:"
                + Helper.throwable2String(exc));
        // If the self device cannot be read, the list falls back to one empty entry so the select
        // still renders.
        m_hubs = new String [] { "" };
    }
}

/**
* Returns array of strings containing the HUBs
**/
public String[] enumValues() {
    getHUBs();
    return m_hubs;
}

/**
* Returns String containing for INPUT default to the value, which is supplied.
* It is enum field, so we generate a hidden field with name qo_name,
* with content of parameter value.  In
* the invocation of inputSelect() we generate SELECT with NAME==qe_name.
*/
public String inputField(
        String name,
        String value,
        Properties prop,
        IMBaseFieldManager manager,
        boolean refresh,
        IMSession session
) throws IOException {
    // On refresh, only script is returned. It selects the option equal to value and sets the
    // select value.
    if (refresh) {
        // return only case for the changing script
        return "for (i = 0 ; i < f.qe_"+name+".options.length; i++)\n"+
                "{\n"+
                "  if (f.qe_"+name+".options[i].value == '"+jsConvert(value)+"')\n"+
                "    f.qe_"+name+".options[i].selected = true;\n}\n"+
                "f.qe_" + name + ".value='" + jsConvert(value) + "';\n";
    }
    getHUBs();
    // With "EmptyInit", no hidden qo_ field carries the original value.
    if (prop != null && prop.containsKey("EmptyInit")) {
        return inputSelect(name,
                value,
                m_hubs,
                prop, false, false).toString();
    } else {
        StringBuffer sb = new StringBuffer();
        // we do not validate ENUMs
        sb.append("\n<INPUT type=hidden name='qo_"+name+"' value='").
                append(Helper.htmlEncode(value)).append("'>\n");
        sb.append(inputSelect(name,
                value,
                m_hubs,
                prop, false, false));
        return sb.toString();
    }
}

/**
* Prints only a placeholder; this field offers no report selection.
*/
public void printSelectField(
        JspWriter writer,
        String name,
        String table,
        String filter,
        IMBaseFieldManager manager
)throws IOException {
    writer.println("&nbsp;");
}

/**
* Convert the value received by browser.
*
* @param request - HttpRequest from browser.
* @param fname   - name of field (without prefix).
*
* @return String - value for field fname.
*/
public String convertNewValue(HttpServletRequest request, String fname)
throws IMException {
	// Reads the select (qe_) directly; returns null if the parameter is absent.
	return request.getParameter("qe_" + fname);
}

}
