/*
 * Renders, checks and normalizes eight-character yyyymmdd date strings for web forms. displayText
 * walks the shared static FORMAT pattern and swaps in year, month name or number, and day. FORMAT
 * defaults to "M D,Y" and can be replaced from a config file at class load or through readFormat.
 * canonize pads or trims to eight characters, so compare can order dates by plain string
 * comparison. inputShort writes three text inputs (month, day, year), or a script that sets their
 * values. convertNewValue reads the same three parts back and passes them to convertInput, which
 * fills, range-checks and joins them as yyyy+mm+dd.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** All date formats for DB are YYYYMMDD.
 * For DB, will compare literally, so ordering works fine
 * Viewer is responsible for displaying properly
 * IMTypeDA for input dropdowns and DICOM date format
 * IMTypeTM for input dropdowns and DICOM time format
 * IMTypeDA_TM for input dropdowns and concatenated DA_TM format in DB
 */

public class IMTypeDA extends IMTypeDate {
    /**
     * Maps two-digit month strings "01" to "12" to message keys, which displayText localizes for
     * the 'M' placeholder.
     */
    private static Properties MM2MONTHS;
    /**
     * Each 'Y', 'y', 'M', 'm', 'd' or 'D' is a placeholder and every other character is copied as
     * is. With the default pattern, 20240305 shows as the localized text for key
     * MELLEVEX_IMFILTERDATE_MAR followed by " 05,2024".
     */
    private static String FORMAT = "M D,Y";
    /**
     * Character classes for divideFormatStr: indexOf gives 0 or 1 for day, 2 or 3 for month, 4 or
     * 5 for year, and -1 for anything else. Upper and lower case of the same letter get different
     * indices.
     */
    private static String DMY = "DdMmYy";


    static {
        MM2MONTHS = new Properties();
        MM2MONTHS.put("01", "MELLEVEX_IMFILTERDATE_JAN");
        MM2MONTHS.put("02", "MELLEVEX_IMFILTERDATE_FEB");
        MM2MONTHS.put("03", "MELLEVEX_IMFILTERDATE_MAR");
        MM2MONTHS.put("04", "MELLEVEX_IMFILTERDATE_APR");
        MM2MONTHS.put("05", "MELLEVEX_IMFILTERDATE_MAY");
        MM2MONTHS.put("06", "MELLEVEX_IMFILTERDATE_JUN");
        MM2MONTHS.put("07", "MELLEVEX_IMFILTERDATE_JUL");
        MM2MONTHS.put("08", "MELLEVEX_IMFILTERDATE_AUG");
        MM2MONTHS.put("09", "MELLEVEX_IMFILTERDATE_SEP");
        MM2MONTHS.put("10", "MELLEVEX_IMFILTERDATE_OCT");
        MM2MONTHS.put("11", "MELLEVEX_IMFILTERDATE_NOV");
        MM2MONTHS.put("12", "MELLEVEX_IMFILTERDATE_DEC");

        // Runs after the month table is filled; if readTextFile returns null, the default pattern
        // stays.
        readFormat();
    }

    /**
     * The whole text read from var/conf/dateformat.cfg under the user.home system property becomes
     * FORMAT; it can be called again later to reload the pattern.
     */
    public static void readFormat() {
        String s = Helper.readTextFile(System.getProperty("user.home") + "/var/conf/dateformat.cfg");
        if (s != null) {
            FORMAT = s;
        }
    }

    public static String getFormat() {
        return FORMAT;
    }

    /**
     * Null or empty gives ""; input shorter than 8 characters is returned unchanged; input longer
     * than 8 is read only up to its eighth character.
     */
    public String displayText(String s) {
        if ((null == s) || (s.length() == 0)) {
            return "";
        }

        String yyyy = "";
        String mm = "";
        String dd = "";

        if (s.length() >= 8) {
            yyyy = s.substring(0, 4);
            mm = s.substring(4, 6);
            dd = s.substring(6, 8);

            StringBuffer sb = new StringBuffer(128);

            for (int i = 0; i < FORMAT.length(); i++) {
                char ch = FORMAT.charAt(i);
                if (ch == 'Y') {
                    sb.append(yyyy);
                } else if (ch == 'y') {
                    // 'y' gives the last two digits of the year, e.g. 2024 becomes "24".
                    sb.append(yyyy.substring(2, 4));
                } else if (ch == 'M') {
                    String m = MM2MONTHS.getProperty(mm, "");
                    if ("".equals(m)) {
                        // A month code missing from the table, such as "00" or "13", is shown as
                        // three spaces rather than a name.
                        m = "   ";
                    } else {
                        m = LocalizedMessage.getSimpleMessage(m);
                    }
                    sb.append(m);
                } else if (ch == 'm') {
                    sb.append(mm);
                } else if ((ch == 'd') || (ch == 'D')) {
                    sb.append(dd);
                } else {
                    // Separators, spaces and any other character that is not a placeholder are
                    // copied literally.
                    sb.append(ch);
                }
            }

            return sb.toString();
        } else {
            return s;
        }
    }

    /**
     * Splits a pattern into at most five runs of characters from the same DMY class; unused slots
     * stay "" and any characters after the fifth run are dropped. Trace for "M D,Y": M(2), '
     * '(-1), D(0), ','(-1), Y(4) gives {"M", " ", "D", ",", "Y"}. Two different separators both
     * have class -1, so ", " stays one run.
     */
    public static String[] divideFormatStr(String s) {
        if ((s == null) || (s.length() == 0)) {
            return new String[] { "M", " ", "d", ",", "Y" };
        }

        String ss[] = new String[] { "", "", "", "", "" };
        int i = 0;
        // j holds the class of the current run. When the class of the next character (l) differs,
        // the next character starts a new slot.
        int j = DMY.indexOf(s.charAt(0));

        for (int k = 0; k < s.length(); k++) {
            // Once five runs are filled, the rest of the pattern is ignored.
            if (i >= 5) {
                break;
            }

            ss[i] = ss[i] + s.charAt(k);

            if (k + 1 < s.length()) {
                int l = DMY.indexOf(s.charAt(k + 1));

                if (j != l) {
                    i++;
                    j = l;
                }
            }
        }

        return ss;
    }

    /**
     * Always returns exactly 8 characters. Null becomes "00000000", longer input is cut, and
     * shorter input is right-padded with '0': "2024" becomes "20240000" and "202403" becomes
     * "20240300". A missing month or day therefore reads as 00 and sorts before any real one.
     */
    public String canonize(String s) {
        if (s == null) {
            s = "";
        }

        int i = s.length();

        if (i == 8) {
            return s;
        } else if (8 < i) {
            return (s.substring(0, 8));
        }

        // i < 8
        return (s +
        "00000000".substring(0, 8 - i));
    }

    /**
     * Passes register=true, so the registerInput script is written.
     */
    public String inputShort(String s, String t, boolean forScript, Properties prop)
        throws IOException {
        return (inputShort(s, t, forScript, prop, true));
    }

    /**
     * The name attributes keep the full s, while the id attributes and script arguments use s
     * without its "qi_" prefix. In script mode (forScript) only the three value assignments are
     * returned, and they need an f in scope in the page.
     */
    public String inputShort(String s, String t, boolean forScript, Properties prop, boolean register)
        throws IOException {
        // The "qi_" prefix is removed only for ids and script arguments, e.g. "qi_birth_d" gives
        // id "birth_d".
        String shortname = s;
        if (shortname.startsWith("qi_")) {
            shortname = shortname.substring(3);
        }

        StringBuffer sb = new StringBuffer(512);
        String yyyy = "";
        String mm = "";
        String dd = "";

        // Splits t by position: length 4–5 gives a year only, 6–7 adds the month, 8 or more adds
        // the day, and later characters are ignored. A t shorter than 4 leaves all three parts
        // empty.
        if (t != null) {
            int i = t.length();

            if (3 < i) {
                yyyy = t.substring(0, 4);

                if (5 < i) {
                    mm = t.substring(4, 6);

                    if (7 < i) {
                        dd = t.substring(6, 8);
                    }
                }
            }
        }

        if (forScript == true) { // refresh with script
            //if is a script, just assign variables
            sb.append("f." + s + "_mo.value='" + mm + "';\n");
            sb.append("f." + s + "_dy.value='" + dd + "';\n");
            sb.append("f." + s + "_yr.value='" + yyyy + "';");
        } else {
            //if it's not a script, show form
            boolean bRefresh = (prop != null &&
            "true".equals(prop.getProperty("refresh")));

            // The inputs come in month/day/year order, separated by "/". convertNewValue asks for
            // the same "mo", "dy" and "yr" parts when reading them back.
            sb.append("<INPUT type=\"text\" name=\"" + s + "_mo\" id=\"" +
                shortname + "_mo\"");

            if (bRefresh) {
                sb.append(" onfocus=\"try {setDTFocused(self.document.saveForm, this, '" +
                    shortname + "', true);}catch(e){}\"");
                sb.append(" onblur=\"try {setDTFocused(self.document.saveForm, this, '" +
                    shortname + "', false);}catch(e){}\"");
            }

            sb.append(" value=\"" + mm + "\" size=2 maxlength=2");

            if (bRefresh) {
                sb.append(" onChange=\"try {setDTAltered('" + shortname +
                    "');}catch(e){}\"");
            }

            sb.append(">/");

            sb.append("<INPUT type=\"text\" name=\"" + s + "_dy\" id=\"" +
                shortname + "_dy\"");

            if (bRefresh) {
                sb.append(" onfocus=\"try {setDTFocused(self.document.saveForm, this, '" +
                    shortname + "', true);}catch(e){}\"");
                sb.append(" onblur=\"try {setDTFocused(self.document.saveForm, this, '" +
                    shortname + "', false);}catch(e){}\"");
            }

            sb.append(" value=\"" + dd + "\" size=2 maxlength=2");

            if (bRefresh) {
                sb.append(" onChange=\"try {setDTAltered('" + shortname +
                    "');}catch(e){}\"");
            }

            sb.append(">/");

            sb.append("<INPUT type=\"text\" name=\"" + s + "_yr\" id=\"" +
                shortname + "_yr\"");

            if (bRefresh) {
                sb.append(" onfocus=\"try {setDTFocused(self.document.saveForm, this, '" +
                    shortname + "', true);}catch(e){}\"");
                sb.append(" onblur=\"try {setDTFocused(self.document.saveForm, this, '" +
                    shortname + "', false);}catch(e){}\"");
            }

            sb.append(" size=4 maxlength=4 value=\"" + yyyy + "\"");

            if (bRefresh) {
                sb.append(" onChange=\"try {setDTAltered('" + shortname +
                    "');}catch(e){}\"");
            }

            sb.append(">");

            // IMTypeDA_TM.inputField passes false here and registers the combined field itself as
            // "DATM".
            if (register) {
                sb.append("<script language=javascript>registerInput(\"" +
                    shortname + "\", \"DA\");</script>\n");
            }
        }

        return (sb.toString());
    }

    /**
     * Focus goes to the month box, the first of the three inputs.
     */
    public String getInputFocusID(String shortname) {
        return shortname + "_mo";
    }

    /**
     * Outside script mode, a localized month/day/year hint comes first, with the year label
     * lower-cased. In script mode only the value assignments are returned.
     */
    public String input(String s, String t, boolean forScript, IMSession session,
        Properties prop) throws IOException {
        if (!forScript) {
            return ("<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>" +
            LocalizedMessage.getSimpleMessage("DATE_FORMAT_MONTH_NUMBER") +
            "/" +
            LocalizedMessage.getSimpleMessage("DATE_FORMAT_DAY") +
            "/" +
            LocalizedMessage.getSimpleMessage("DATE_FORMAT_YEAR_LONG")
                        .toLowerCase() + "</I></FONT>\n" +
            inputShort(s, t, forScript, prop));
        } else {
            return (inputShort(s, t, forScript, prop));
        }
    }

    /**
     * Fills the day first. Whether the day is non-empty becomes the fill flag for the month, and
     * whether the month is non-empty becomes the fill flag for yearCheckAndFill, which then uses
     * the current year for a blank year. Errors for all three parts are collected and thrown
     * together in one IMException.
     */
    public String convertInput(Properties prop) throws IMException {
        String dd = prop.getProperty("dy", "");
        dd = IMTypeTM.checkAndFill(dd, "01", false);

        boolean filldy = !"".equals(dd);
        String mm = IMTypeTM.checkAndFill(prop.getProperty("mo",
                        ""), "01", filldy);
        boolean fillmo = !"".equals(mm);
        String yy = yearCheckAndFill(prop.getProperty("yr", ""), fillmo);

        String ret = "";

        // The year must parse and lie in 1700..5000. A non-numeric result such as "!err" or a
        // space-padded year makes parseInt throw and is reported the same way.
        if (!"".equals(yy)) {
            try {
                int i = Integer.parseInt(yy);

                if ((i < 1700) || (5000 < i)) {
                    // This exception is caught just below; it only routes an out-of-range value to
                    // the shared error message.
                    throw new IMException("");
                }
            } catch (Throwable t) {
                ret += "Invalid year: " + yy + "\n";
            }
        }

        if (!"".equals(mm)) {
            try {
                int i = Integer.parseInt(mm);

                if ((i < 1) || (12 < i)) {
                    throw new IMException("");
                }
            } catch (Throwable t) {
                ret += "Invalid month: " + mm + "\n";
            }
        }

        if (!"".equals(dd)) {
            try {
                int i = Integer.parseInt(dd);

                // The day is checked only against 1..31, with no regard to month or year.
                if ((i < 1) || (31 < i)) {
                    throw new IMException("");
                }
            } catch (Throwable t) {
                ret += "Invalid day: " + dd + "\n";
            }
        }

        if (!"".equals(ret)) {
            throw new IMException(ret);
        }

        // Parts left empty add nothing to the result.
        return yy + mm + dd;
    }

    /**
     * Reads the "yr", "mo" and "dy" parts of the named request field and leaves all checking to
     * convertInput.
     */
    public String convertNewValue(HttpServletRequest req, String name)
        throws IMException {
        Properties prop = new Properties();
        prop.setProperty("yr", IMType.getParameterValue(req, name, "yr"));
        prop.setProperty("mo", IMType.getParameterValue(req, name, "mo"));
        prop.setProperty("dy", IMType.getParameterValue(req, name, "dy"));

        return convertInput(prop);
    }

    /**
     * The current year is the first four characters of Helper.getTimeDate(). Blank input gives
     * that year when fillmo is set, else "". Four characters are returned as is, and longer input
     * is cut to four. Shorter input that passes containsOnly(yy, "0..9") takes its leading digits
     * from the current year; any other shorter input is left-padded with spaces.
     */
    public static String yearCheckAndFill(String yy, boolean fillmo) {
        String nowYr = Helper.getTimeDate().substring(0, 4);

        if ((yy == null) || "".equals(yy)) {
            return fillmo ? nowYr : "";
        }

        int yylen = yy.length();

        if (yylen == 4) {
            return yy;
        } else if (4 < yylen) {
            return yy.substring(0, 4);
        } else if (Helper.containsOnly(yy, "0..9")) {
            // With a current year of 2024, "25" becomes "2025", while "26" gives 2026, which is
            // more than one year ahead, so it becomes "1926".
            String century = nowYr.substring(0, 4 - yylen);
            String year = century + yy;

            try {
                // rollover one year good, two not!
                int i = Integer.parseInt(nowYr);
                int j = Integer.parseInt(year);

                if ((i + 1) < j) {
                    // Takes the missing leading digits from "1900", so a year more than one year
                    // ahead moves into the 1900s; "7" in 2024 gives 2027 and then "1907".
                    return "1900".substring(0, 4 - yylen) + yy;
                }
            } catch (Throwable t) {
                // If parsing fails, the marker "!err" is returned, and convertInput then reports
                // it as an invalid year.
                return "!err";
            }

            return year;
        } else {
            // For example "ab" becomes "  ab".
            return "    ".substring(0, 4 - yylen) + yy;
        }
    }

    /**
     * A fixed mm/dd/yyyy hint, not the localized labels that input uses.
     */
    public static String getReportDateFormat() throws IOException {
        return ("<FONT face=\"Arial,Helvetica,Universe\" size=-1>" +
        "<I>mm/dd/yyyy</I></FONT>");
    }

    /**
     * Same split by position as inputShort, but it writes only name attributes: no ids, handlers
     * or registration.
     */
    public static String getReportDateInput(String name, String t)
        throws IOException {
        String sb = "";
        String yyyy = "";
        String mm = "";
        String dd = "";

        if (t != null) {
            int i = t.length();

            if (3 < i) {
                yyyy = t.substring(0, 4);

                if (5 < i) {
                    mm = t.substring(4, 6);

                    if (7 < i) {
                        dd = t.substring(6, 8);
                    }
                }
            }
        }

        sb = sb + "<INPUT type=\"text\" name=\"" + name + "_mo\"";
        sb = sb + " value=\"" + mm + "\" size=3 maxlength=2>/";
        sb = sb + "<INPUT type=\"text\" name=\"" + name + "_dy\"";
        sb = sb + " value=\"" + dd + "\" size=3 maxlength=2>/";
        sb = sb + "<INPUT type=\"text\" name=\"" + name + "_yr\"";
        sb = sb + " value=\"" + yyyy + "\" size=5 maxlength=4>";

        return (sb);
    }

    /**
     * Null sorts before any non-null value, and two nulls are equal. Otherwise the canonized
     * 8-character strings are compared as text; for digit-only yyyymmdd this is chronological.
     * "2024" against "20240101" compares "20240000" with "20240101" and gives a negative result.
     */
    public static int compare(String s, String t) {
        IMTypeDA da = new IMTypeDA();

        if (s == null) {
            return ((t == null) ? 0 : (-1));
        } else if (t == null) {
            return (1);
        }

        return da.canonize(s).compareTo(da.canonize(t));
    }
}
