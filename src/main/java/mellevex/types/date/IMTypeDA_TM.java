/*
 * Handles combined date-time values of the form "yyyymmdd_hhmmss", using IMTypeDA for the date
 * half and IMTypeTM for the time half. parseDateTime is the central splitter: it cuts at the first
 * underscore and rebuilds any half that is not plain digits from separator-delimited tokens.
 * canonize, inputField, the update and mod-entry builders, inputOldValue and getDatePart all split
 * values through parseDateTime. convertNewValue works the other way: it reads the "_d" and "_t"
 * request fields and adds the underscore only when a time is present. compare orders by date
 * first, then by time.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IMTypeDA_TM extends IMTypeDate {
    /**
     * Joins the two formatted halves with one space, even when one half renders empty.
     */
    public String displayTextFromTypes(String d, String t) {
        IMTypeDA da = new IMTypeDA();
        IMTypeTM tm = new IMTypeTM();

        return (da.displayText(d) + " " + tm.displayText(t));
    }

    /**
     * Removes every '.' and ':' first, so "20240305_12:30:00" becomes "20240305_123000". A bare
     * 8-character value is taken as a date with an empty time. Any value whose underscore is not
     * at index 8 is returned as it stands after the removal.
     */
    public String displayText(String s) {
        int i;

        if ((s == null) || (s == "") || "null".equals(s) ||
                "NULL".equals(s)) {
            return ("");
        }

        while (-1 != (i = s.indexOf("."))) {
        	s = s.substring(0, i) + s.substring(i + 1);
        }
        
        while (-1 != (i = s.indexOf(":"))) {
        	s = s.substring(0, i) + s.substring(i + 1);
        }
        
        // A lone underscore means both halves are empty.
        if (s.equals("_")) {
            return ("");
        }

        i = s.indexOf("_");

        if ((i == -1) && s.length() == 8) {
            s += "_";
            i = 8;
        }

        if (i == 8) {
            // Everything after the underscore is passed on as the time, possibly empty.
            return (displayTextFromTypes(s.substring(0, 8), s.substring(9)));
        } else {
            return (s);
        }
    }

    /**
     * Splits s on backslashes with ValTokenizer and keeps the smallest non-empty token in string
     * order, or "" if there is none. For example, "20240305\20231201_1000" gives "20231201_1000".
     */
    public String collapse(String s) {
        String rval = "";
        ValTokenizer vt = new ValTokenizer(s, '\\');

        while (vt.hasMoreTokens()) {
            String t = vt.nextToken();

            if (t.length() > 0) {
                if (rval.length() == 0 || t.compareTo(rval) < 0) {
                    rval = t;
                }
            }
        }

        return (rval);
    }

    /**
     * Returns {date, time}. Both are "" for null, empty, "_", "NULL" or "null"; a half without an
     * underscore-separated time gets an empty time.
     */
    public static String[] parseDateTime(String s) {
        String dt[] = new String[2];
        dt[0] = "";
        dt[1] = "";

        if ((s == null) || "".equals(s) || "_".equals(s) ||
            "NULL".equals(s) || "null".equals(s)) {
            return dt;
        }

        String scopy = "";
        String tcopy = "";

        // split at the underscore into date and time parts
        int upos = s.indexOf('_');

        if (-1 == upos) {
            scopy = s;
            tcopy = "";
        } else {
            scopy = s.substring(0, upos);
            tcopy = s.substring(upos + 1);
        }

        // Rebuilds a date written with separators: "2024-3-5" gives tokens "2024", "3" and "5",
        // which go through yearCheckAndFill and checkAndFill. With a single token, only a token
        // longer than four is kept: yearCheckAndFill takes its first four characters and the rest
        // is appended.
        if (!Helper.containsOnly(scopy, "0..9")) {
            StringBuffer sb = new StringBuffer();

            StringTokenizer st = new StringTokenizer(scopy, "_/-: .\r\n\t");

            if (st.hasMoreTokens()) {
                String yyyy = st.nextToken();
                sb.append(IMTypeDA.yearCheckAndFill(yyyy, true));

                if (st.hasMoreTokens()) {
                    sb.append(IMTypeTM.checkAndFill(st.nextToken(), "01", true));

                    if (st.hasMoreTokens()) {
                        sb.append(IMTypeTM.checkAndFill(st.nextToken(), "01",
                                true));
                    }
                } else if (4 < yyyy.length()) {
                    sb.append(yyyy.substring(4));
                }
            }

            scopy = sb.toString();
        }

        // A time made only of digits and '.' per containsOnly(tcopy, ".0..9") is kept as is.
        // Otherwise, e.g. "12:30", it is rebuilt from tokens filled with "00".
        if (!Helper.containsOnly(tcopy, ".0..9")) {
            StringBuffer sb = new StringBuffer();

            StringTokenizer st = new StringTokenizer(tcopy, "_/-: .\r\n\t");

            if (st.hasMoreTokens()) {
                String hhmmss = st.nextToken();
                sb.append(IMTypeTM.checkAndFill(hhmmss, "00", true));

                if (st.hasMoreTokens()) {
                    sb.append(IMTypeTM.checkAndFill(st.nextToken(), "00", true));

                    if (st.hasMoreTokens()) {
                        sb.append(IMTypeTM.checkAndFill(st.nextToken(), "00",
                                true));
                    }
                } else if (2 < hhmmss.length()) {
                    // With a single token longer than two, checkAndFill handles it and then
                    // everything after its first two characters is appended unchanged.
                    sb.append(hhmmss.substring(2));
                }
            }

            tcopy = sb.toString();
        }

        dt[0] = scopy;
        dt[1] = tcopy;

        return dt;
    }

    /**
     * Normalizes each half on its own and always rejoins them with '_'.
     */
    public String canonize(String s) {
        if ((s == null) || "".equals(s) || "_".equals(s)) {
            return "";
        }

        // s: yyyymmdd_hhmmss
        String sp[] = parseDateTime(s);
        IMTypeDA da = new IMTypeDA();
        IMTypeTM tm = new IMTypeTM();

        return da.canonize(sp[0]) + '_' + tm.canonize(sp[1]);
    }

    public String inputField(String fieldname, String s, Properties p,
        IMBaseFieldManager manager, boolean forScript, IMSession session)
        throws IOException {
        IMTypeDA da = new IMTypeDA();
        IMTypeTM tm = new IMTypeTM();

        // Splits the value first, so each sub-input receives only its own half. Their names get
        // the qi_ prefix and the _d or _t suffix.
        String sp[] = parseDateTime(s);

        String rval = "";

        // register=false stops IMTypeDA from registering; the combined field registers once below
        // as "DATM".
        rval += da.inputShort("qi_" + fieldname + "_d", sp[0], forScript, null, false);
        rval += "\n" +
            tm.input("qi_" + fieldname + "_t", sp[1], forScript, session, null, false);

        // The hidden old value and the registration are added only outside script mode; script
        // output holds just the value assignments.
        if (!forScript) {
            // add on "old" input field
            rval = rval +
                inputOldValue(fieldname, s,
                    p.containsKey("EmptyInit")) + "\n";

            rval = rval + "<script language=javascript>" +
                "registerInput(\"" + fieldname + "\", \"DATM\");" +
                "</script>\n";
        }

        return rval;
    }

    public String getInputFocusID(String shortname) {
        IMTypeDA da = new IMTypeDA();

        // Focus lands in the date's month box, id shortname + "_d_mo".
        return da.getInputFocusID(shortname + "_d");
    }

    public void printSelectField(JspWriter jspwriter, String name, String table,
        String filter, IMBaseFieldManager manager) throws IOException {
        jspwriter.println("&nbsp;");
    }

    /**
     * getDbName must return "datecol,timecol"; without a comma nothing is updated. The halves are
     * joined with a comma only when both clauses are non-empty. Any exception gives "".
     */
    public String createUpdateClause(String iminputname, String s,
        IMBaseFieldManager manager) {
        String sp[];

        try {
            sp = parseDateTime(s);

            String dbfieldname = manager.getDbName(iminputname);
            int k = dbfieldname.indexOf(",");

            if (k == -1) {
                return "";
            }

            String d = dbfieldname.substring(0, k);
            String t = dbfieldname.substring(k + 1);

            String dupd = createSQLFieldUpdateClause(d, sp[0], "'");
            String tupd = createSQLFieldUpdateClause(t, sp[1], "'");

            if ("".equals(dupd) || "".equals(tupd)) {
                return dupd + tupd;
            } else {
                return (dupd + "," + tupd);
            }
        } catch (Throwable x) {
        }

        return "";
    }

    /**
     * The DICOM tag string is split at its first underscore into a date tag, written with type DA,
     * and a time tag, written with type TM. Any exception gives "".
     */
    public String createModFileEntry(String iminputname, String s,
        IMBaseFieldManager manager) {
        String rval = "";

        try {
            String sp[] = parseDateTime(s);

            String dicomtag = manager.getDicomTag(iminputname);
            int k = dicomtag.indexOf("_");

            if (k == -1) {
                return "";
            }

            String d = dicomtag.substring(0, k);
            String t = dicomtag.substring(k + 1);

            rval = createModFileTag(d, "DA", sp[0]) +
                createModFileTag(t, "TM", sp[1]);
        } catch (Throwable x) {
        }

        return rval;
    }

    /**
     * Same split at the first underscore, applied to the custom-field definition from the manager.
     */
    public String createCustomFieldModEntry(String customfieldname, String s,
        IMBaseFieldManager manager) {
        if (customfieldname == null) {
            return "";
        }

        String sp[] = null;

        try {
            sp = parseDateTime(s);

            String customfield = manager.getCustomField(customfieldname);
            int k = customfield.indexOf("_");

            if (k == -1) {
                return "";
            }

            String d = customfield.substring(0, k);
            String t = customfield.substring(k + 1);

            return createModEntryForCustomField(d, sp[0]) +
            createModEntryForCustomField(t, sp[1]);
        } catch (Throwable x) {
        }

        return "";
    }

    public String convertNewValue(HttpServletRequest req, String attr)
        throws IMException {
        IMTypeDA da = new IMTypeDA();
        IMTypeTM tm = new IMTypeTM();

        String d = da.convertNewValue(req, attr + "_d");
        String t = tm.convertNewValue(req, attr + "_t");

        // The underscore is added whenever a time is present, so a date-only value contains none
        // and a time-only value starts with it.
        if (t.length() > 0) {
            return (d + '_' + t);
        } else {
            return (d + t);
        }
    }

    /**
     * The hidden "qo_" field carries the parsed value, rejoined with "_" and HTML-encoded.
     * EmptyInit leaves it out.
     */
    public String inputOldValue(String name, String s, boolean emptyinit)
        throws IOException {
        if (emptyinit == true) {
            return "";
        }

        String sp[] = parseDateTime(s);

        String oldValue = Helper.htmlEncode(sp[0] + "_" + sp[1]);

        return ("<INPUT type=hidden name=\"qo_" + name + "\" value=\"" +
        oldValue + "\">");
    }

    public static String getReportDateTimeFormat() throws IOException {
        return (IMTypeDA.getReportDateFormat() + "&nbsp;" +
        IMTypeTM.getReportTimeFormat());
    }

    public String displayReport(String s) {
        if (s == null) {
            return "";
        }

        String drval = display(s);

        // drop the seconds when the time format ends with ":ss"
        int i = s.indexOf('_');
        String fmt = IMTypeTM.getFormat();

        // Removes the last three characters of the display output only when s has text after its
        // underscore and the time format ends with ":ss".
        if (-1 != i && i + 1 < s.length() && fmt != null &&
                fmt.endsWith(":ss")) {
            drval = drval.substring(0, drval.length() - 3);
        }

        return (drval);
    }

    /**
     * Date halves are compared through IMTypeDA.compare on canonized values; the times are
     * compared only when the dates are equal.
     */
    public static int compare(String s1, String t1, String s2, String t2) {
        int i = IMTypeDA.compare(s1, s2);

        if (i == 0) {
            i = IMTypeTM.compare(t1, t2);
        }

        return i;
    }

    /**
     * Wraps dateField in a MySQL STR_TO_DATE call, using a format
     * with or without an underscore between date and time.
     */
    public static String getMySQLClause(String dateField) {
        String fmt = null;
        // The format is chosen from the text of dateField itself, not from its stored values.
        if (dateField.indexOf("_") == -1) {
            // date only
            fmt = "%Y%m%d%H%i%s";
        } else {
            // date and time
            fmt = "%Y%m%d_%H%i%s";
        }

        return (" STR_TO_DATE( " + dateField + ",'" + fmt + "')");
    }

    /**
     * Gives the yyyymmdd_hhmmss layout that parseDateTime splits.
     */
    public static String convertFromMySQL(String dateField) {
        return "DATE_FORMAT( " + dateField + " , '%Y%m%d_%H%i%s')";
    }

    /**
     * Returns only the date half, or "" for null, empty or a lone underscore.
     */
    public static String getDatePart(String dateTime) {
        if (dateTime == null || "".equals(dateTime) || "_".equals(dateTime)) {
            return "";
        }
        String[] dt = parseDateTime(dateTime);
        return dt[0];
    }
}
