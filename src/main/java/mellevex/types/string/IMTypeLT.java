/*
 * Renders long text values as HTML for display and edit forms, and writes an edited value to a
 * temporary file named in a command option. displayField picks how the full text is reached from
 * the runtime type of the Result: log results get a script alert, log and wrapper SQL results and
 * IMFieldManager rows get a popup keyed by row ID, and other rows go to IMTypeString.
 */
package mellevex.types.string;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.CollectedLogsResult;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.DBLogsResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
IMTypeLT defines the HTML input / output methods for long text values
@see IMType
*/
public class IMTypeLT extends IMTypeString {
    public IMTypeLT() {
    }

    /**
    * displays a field, values longer than 32 characters are shortened
    * and linked to the full text
    */
    public String displayField(String val,
                               String field,
                               Result qres,
                               Properties navProp,
                               IMSession imsess) {
        // Both stay empty unless set below and feed only the popup link, so a DBLogsResult whose
        // child is not a wrapper result links with an empty row ID.
        String id = "";
        String layoutType = "";
        if (qres instanceof CollectedLogsResult) {
            String value = displayFieldText(val, null, qres, navProp);
            // Example: a 40-character value shows its first 32 characters as link text, and the
            // alert shows all 40, with carriage returns and line feeds turned into backslash
            // escapes.
            if (value != null && value.length() > 32) {
                String shortValue = value.substring(0, 32);
                Helper.DEBUG("newversion");
                return "<A href=\"javascript:void alert('" +
                       Helper.htmlEncode(Helper.replace(Helper.replace(jsConvert(value), "\r", "\\r"), "\n", "\\n")) + "');" +
                       "\">" + Helper.htmlEncode(shortValue) + "</A>";
            }
            else {
                return Helper.htmlEncode(value);
            }
        }
        else if (qres instanceof DBLogsResult || qres instanceof DBLDSWrapperSqlResult) {
            if (qres instanceof DBLogsResult) {
                // The unwrapped child also supplies the text that displayFieldText reads below.
                qres = ((DBLogsResult)qres).getActualChildResult();
            }
            if (qres instanceof DBLDSWrapperSqlResult) {
                DBLDSWrapperSqlResult lr = (DBLDSWrapperSqlResult)qres;
                id = lr.getRowID();
                layoutType = "&cLayoutType=" + lr.getLayoutType();
            }
        }
        else {
            String s = null;
            FieldManager fm = null;
            if (qres != null) {
                s = qres.getValue("SYUI");
                fm = qres.getFieldManager();
            }
            // SYUI becomes the row ID only when the row has it and the field manager is an
            // IMFieldManager; otherwise the superclass renders the field and an empty result is
            // shown as a dash.
            if (s != null && fm != null && fm instanceof IMFieldManager) {
                id = s;
            }
            else {
                String sout = super.displayField(val, field, qres, navProp, imsess);
                if ("".equals(sout)) {
                    return "-";
                }
                return sout;
            }
        }
        String value = displayFieldText(val, null, qres, navProp);
        // Example: a 50-character value shows 32 characters plus [...], linked to
        // displayLongValue.jsp with cRowID, cField and, for wrapper results, cLayoutType; the
        // popup title is the field's UI name with spaces turned into underscores.
        if (value != null && value.length() > 32) {
            String shortValue = value.substring(0, 32) + "[...]";
            shortValue = Helper.htmlEncode(shortValue);
            if ("".equals(shortValue)) {
                shortValue = "-";
            }
            String title = Helper.replace(IMBaseFieldManager.staticGetUiName(field), " ", "_");
            return "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cRowID=" + id +
                "&cField=" + field + layoutType + "', '" + Helper.htmlEncode(jsConvert(title)) + "');" +
                    "\">" + shortValue + "</A>";
        }
        else {
            return Helper.htmlEncode(value);
        }
    }

    // writes the value to a temporary file that is referenced by the mod tag
    protected String createModFileTag(String field, String vr,
        String val) {
            // Any null argument means no file is written and no option is emitted.
            if (field == null || vr == null || val == null) {
        return "";
            }
        // The file name joins TMP, the current milliseconds and a Helper counter value; the result
        // is one option line naming the field, vr and that file, ending in a newline.
        String fileName = IMEnvBase.getEnv("TMP") + "/multilinetext_mod." + System.
            currentTimeMillis() +
                          "." + Helper.getCounter();
        Helper.writeTextFile(fileName, val);
        return "-t \"(" + field + ")\" -r " + vr + " -b \"" + fileName +
            "\"\n";
    }

    public String inputField(String uiname_iden, String inVal, Properties navProp,
        IMBaseFieldManager fm, boolean noOld, IMSession imsess) throws IOException {
        // When a study UID is given, the DICOM value for this field replaces inVal; if that read
        // throws SQLException, the passed value stays.
        String studyiuid = navProp.getProperty("StudyInstanceUID");
        if (studyiuid != null && studyiuid.length() > 0) {
            try {
                inVal = Helper.readValueFromDicom(studyiuid, uiname_iden);
            }
            catch (SQLException e) {
            }
        }
        String ret = "";
        // EmptyInit counts whenever the key is present, whatever its value.
        if (noOld == false) {
            boolean emptyInit = navProp.containsKey("EmptyInit");
            ret = inputOldValue(uiname_iden, inVal, emptyInit);
        }
        // rows and cols default to 5 and 20 and are HTML-encoded because they come from the
        // properties and end up inside attributes.
        String rows = navProp.getProperty("rows", "5");
        String cols = navProp.getProperty("cols", "20");
        ret = ret + "<TEXTAREA NAME=\"qe_" + uiname_iden + "\" id=\"qe_" +
            uiname_iden + "\" WRAP=\"SOFT\" rows=\"" + Helper.htmlEncode(rows) +
            "\" cols=\"" + Helper.htmlEncode(cols) + "\"" +
            ">" +
            Helper.htmlEncode(inVal) + "</TEXTAREA>";
        return ret;
    }
}
