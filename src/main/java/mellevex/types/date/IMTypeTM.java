/*
 * Handles a time-of-day field whose stored value is a digit string hhmmss, optionally followed by
 * milliseconds, turning it into display text and HTML or script form inputs, and reading form
 * input back. A static initializer reads a config file once to set the process-wide FORMAT ("",
 * "hh:mm" or "hh:mm:ss"). Each instance copies FORMAT into m_sFormat when it is built, and that
 * copy decides how many parts displayText and input show. input writes sub-fields named name_hr,
 * _mi, _sc and _ms, and convertNewValue reads those four back for convertInput to pad, range-check
 * and join. canonize and compare work on a fixed six-character form so values can be ordered.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * This class IMTypeTM implements the IMType TM Data Type.
 *
**/
public class IMTypeTM extends mellevex.types.date.IMTypeDate{
    /**
     * Shared by all instances. readFormat overwrites it, and displayReport reads it through
     * getFormat.
     */
    protected static String FORMAT = "hh:mm:ss";   // the format for current session user's time attributes
    /**
     * Taken from FORMAT at construction, so a later readFormat call does not change instances that
     * already exist.
     */
    protected String m_sFormat = FORMAT;           // the format for input having this instance
    static {
       // Runs once when the class is initialized, before any instance copies FORMAT into
       // m_sFormat.
       readFormat();
    }

    public static void readFormat() {

           // The path is built from the user.home system property, so the file read depends on the
           // account the JVM runs under.
           String sFileName = System.getProperty("user.home") + "/var/conf/timeformat.cfg";
           String sLine = Helper.readTextFile(sFileName);
           // When Helper.readTextFile returns null, FORMAT keeps its current value ("hh:mm:ss" on
           // first load).
           if(sLine != null) {
               // Only the length of the text is used, not what it says. For example, 4 characters
               // give "", "hh:mm" (5 characters) gives "hh:mm", and 8 or more give "hh:mm:ss".
               if(sLine.length() < 5) {
                  FORMAT = "";
               }
               else if(sLine.length() < 8) {
                  FORMAT = "hh:mm";
               }
               else {
                  FORMAT = "hh:mm:ss";
               }
           }
    }

    /**
     * Returns the static FORMAT, which can differ from an instance's m_sFormat if readFormat ran
     * after that instance was built.
     */
    public static String getFormat() {
           return FORMAT;
    }


    /**
    * perform any formating for display.  Time is formatted according to m_sFormat
    **/
    public String displayText(String value) {
        if (null == value || value.length() == 0)
            return "";
        String hrs = "00";
        String mms = "00";
        String sec = "00";
        // if something bogus in, then something bogus out
        int len = value.length();
        // The value is split by position, and any part the value is too short for stays "00". For
        // "0930", hrs is "09", mms is "30" and sec is "00", which shows as "09:30:00" under
        // "hh:mm:ss". Characters after the sixth, such as milliseconds, are never shown.
        if (len >= 2)
            hrs = value.substring(0, 2);
        if (len >= 4)
            mms = value.substring(2, 4);
        if (len >= 6)
            sec = value.substring(4, 6);

        // An empty format hides the time completely, even when the value is not empty.
        if(this.m_sFormat.equals("")) {
           return "";
        }

        if(this.m_sFormat.equals("hh:mm")) {
           return hrs + ":" + mms;
        }

        // Any format other than "" or "hh:mm" gets all three parts.
        return hrs + ":" + mms + ":" + sec;

    }



    /**
    * canonize the value and turn it into a machine format value
    * @param value the time to be turned into a canonical format 'hhmmss'
    * @return the value padded with zeros or cut to six characters
    **/
    public String canonize(String value) {
        // the value has no format so, just make it uniform length
        if(value == null) {
           value = "";
        }
        // A null value is treated as empty, so it canonizes to "000000".
        int len = value.length();
        if (6 == len)
            return value;
        if (6 < len)
            return value.substring(0, 6);
        // Short values are right-padded with zeros and long ones are cut. For example, "0930"
        // becomes "093000", and "09300012" becomes "093000", which drops the milliseconds.
        return value + "000000".substring(0, 6 - len);
    }

    /*
    * build an input field
    * @param name the field name
    * @param value the value to display
    * @param forScript whether the input will be used in script to update its value
    * @param session the IMSession of this request
    **/
    public String input(String name, String value, boolean forScript, IMSession session, Properties tags)
                              throws IOException {
       // Passes registerct as true, so the registerInput script tag is always emitted on this
       // path.
       return input(name, value, forScript, session, tags, true);
    }

    public String input(String name, String value, boolean forScript, IMSession session, Properties tags, boolean registerct)
                              throws IOException {
        StringBuffer buf = new StringBuffer(512);
        // Only the id attributes and the script callbacks use the name without the "qi_" prefix.
        // The name attributes keep the full name, which is what the request parameters will be
        // called.
        String nameNoQI = name;
        String hr = "";
        String mi = "";
        String sc = "";
        String ms = "";
        if (nameNoQI.startsWith("qi_"))
            nameNoQI = nameNoQI.substring(3);

        // Parts are left empty rather than "00" when the value is null or too short. ms takes
        // everything from the seventh character on, whatever its length.
        if (null != value)  {
            if (value.length() >= 2)
                hr = value.substring(0, 2);
            if (value.length() >= 4)
                mi = value.substring(2, 4);
            if (value.length() >= 6)
                sc = value.substring(4, 6);
            if (value.length() >= 7)
                ms = value.substring(6, value.length());
        }


        // In script mode the result is assignment statements against a form variable f, not HTML.
        // Each part goes through jsEscape because it sits inside single quotes.
        if (forScript) {
            // these don't like embedded spaces in the format strings

            buf.append("f." + name + "_hr.value='" + jsEscape(hr) + "';\n");
            buf.append("f." + name + "_mi.value='" + jsEscape(mi) + "';\n");
            buf.append("f." + name + "_sc.value='" + jsEscape(sc) + "';\n");
            buf.append("f." + name + "_ms.value='" + jsEscape(ms) + "';");
        }
        else {

            // javaScript is fixed to true, so whenever forScript is false the HTML branch below
            // runs and returns.
            boolean javaScript = true;
            boolean spaceThree = false;
            boolean spaceTwo   = false;
            boolean spaceOne   = false;
            // spaceThree, spaceTwo and spaceOne make the hour, minute and second parts visible
            // text inputs. When a flag is false, that part becomes a hidden input.
            if(this.m_sFormat.equals("")) {
               spaceThree = false;
               spaceTwo   = false;
               spaceOne   = false;
            }
            else if(this.m_sFormat.equals("hh:mm")) {
               spaceThree = true;
               spaceTwo   = true;
               spaceOne   = false;
            }
            else {
               spaceThree = true;
               spaceTwo   = true;
               spaceOne   = true;
            }

            if (javaScript) {
                // The label shows the pattern the user should type. An empty format leaves the
                // label with no text.
                buf.append("<FONT face=\"Arial,Helvetica,Universe\" size=-1><I> ");
                if(this.m_sFormat.equals("")) {
                   spaceThree = false;
                   spaceTwo   = false;
                   spaceOne   = false;
                }
                else if(this.m_sFormat.equals("hh:mm")) {
                   spaceThree = true;
                   spaceTwo   = true;
                   spaceOne   = false;
                   buf.append("hh:mm");
                }
                else {
                   spaceThree = true;
                   spaceTwo   = true;
                   spaceOne   = true;
                   buf.append("hh:mm:ss");
                }
                buf.append("</I></FONT>\n");

                // The focus, blur and change handlers are added only when tags is present and its
                // refresh property is exactly "true".
                boolean contentRefresh = null != tags && "true".equals(tags.getProperty("refresh"));
                if(spaceThree) {
                   buf.append("<INPUT type=\"text\" " + "name=\"" + name + "_hr" + "\" id=\"" + nameNoQI + "_hr" + "\"");
                   if (contentRefresh) {
                       buf.append(" onFocus=\"try {setDTFocused(self.document.saveForm, this, '" + nameNoQI + "', true);}catch(e){}\"");
                       buf.append(" onBlur=\"try {setDTFocused(self.document.saveForm, this, '" + nameNoQI + "', false);}catch(e){}\"");
                   }
                   buf.append(" value=\"" + Helper.htmlEncode(hr) + "\" size=2 maxlength=2");
                   // use name to find answer
                   if (contentRefresh)
                           buf.append(" onChange=\"try {setDTAltered('" + nameNoQI + "');}catch(e){}\"");
                   buf.append(">");
                }
                else {
                   // A hidden input still carries the current hour, so submitting the form sends
                   // the stored part back unchanged.
                   buf.append("<INPUT type=\"hidden\" " + "name=\"" + name + "_hr" + "\" id=\"" + nameNoQI + "_hr" + "\"");
                   buf.append(" value=\"" + Helper.htmlEncode(hr) + "\" >");
                }

                if(spaceTwo) {
                   buf.append(":<INPUT type=\"text\" name=\"" + name + "_mi" + "\" id=\"" + nameNoQI + "_mi" +"\"");
                   if (contentRefresh) {
                        buf.append(" onFocus=\"try {setDTFocused(self.document.saveForm, this, '" + nameNoQI + "', true);}catch(e){}\"");
                        buf.append(" onBlur=\"try {setDTFocused(self.document.saveForm, this, '" + nameNoQI + "', false);}catch(e){}\"");
                   }
                   buf.append(" value=\"" + Helper.htmlEncode(mi) + "\" size=2 maxlength=2");
                   if (contentRefresh)
                      buf.append(" onChange=\"try {setDTAltered('" + nameNoQI + "');}catch(e){}\"");
                   buf.append(">");
                }
                else {
                   buf.append("<INPUT type=\"hidden\" name=\"" + name + "_mi" + "\" id=\"" + nameNoQI + "_mi" +"\"");
                   buf.append(" value=\"" + Helper.htmlEncode(mi) + "\" >");
                }

                if(spaceOne) {
                   buf.append(":<INPUT type=\"text\" name=\"" + name + "_sc" + "\" id=\"" + nameNoQI + "_sc" +"\"");
                   if (contentRefresh) {
                        buf.append(" onFocus=\"try {setDTFocused(self.document.saveForm, this, '" + nameNoQI + "', true);}catch(e){}\"");
                        buf.append(" onBlur=\"try {setDTFocused(self.document.saveForm, this, '" + nameNoQI + "', false);}catch(e){}\"");
                   }
                   buf.append(" value=\"" + Helper.htmlEncode(sc) + "\" size=2 maxlength=2");
                   if (contentRefresh)
                           buf.append(" onChange=\"try {setDTAltered('" + nameNoQI + "');}catch(e){}\"");
                   buf.append(">");
                }
                else {
                   buf.append("<INPUT type=\"hidden\" name=\"" + name + "_sc" + "\" id=\"" + nameNoQI + "_sc" +"\"");
                   buf.append(" value=\"" + Helper.htmlEncode(sc) + "\" >");
                }
                // Milliseconds are always hidden, so a value's trailing milliseconds survive a
                // round trip through the form.
                buf.append("<INPUT type=\"hidden\" name=\"" + name + "_ms" + "\" id=\"" + nameNoQI + "_ms" +"\"");
                buf.append(" value=\"" + Helper.htmlEncode(ms) + "\" >");

                // Registers the field under the type code "TM" under its prefix-free name.
                if (registerct)
                   buf.append("<script language=javascript>registerInput(\"" + nameNoQI + "\", \"TM\");</script>\n");
                return buf.toString();
            }
        }
        return buf.toString();

    }

    /**
    * all of the time is distributed across hh, mm, ss and ms.  Get it all and form up a time value.
    *
    * @param Properties tags - they should have the values needed
    * @return hhmmssms, the canonical time value
    * @exception mellevex.exception.IMException - if anyting is not correct
    **/
    public String convertInput(Properties tags) throws mellevex.exception.IMException {

        // Parts are read from least to most significant. A non-empty part forces every more
        // significant part to be filled with "00". For hr "9", mi "", sc "5" and ms "", the steps
        // give sc "05", mi "00" and hr "09", so the result is "090005".
        String ms = tags.getProperty("ms","");
        boolean foundMilli = !"".equals(ms);

        // If ms is empty, an empty sc stays empty. So with only hr "7" given, the result is just
        // "07".
        String sc = tags.getProperty("sc","");
        sc = this.checkAndFill(sc, "00", foundMilli);
        boolean foundSec = !"".equals(sc);

        String mi = tags.getProperty("mi","");
        mi = this.checkAndFill(mi, "00", foundSec);
        boolean foundMin = !"".equals(mi);

        String hr = tags.getProperty("hr","");
        hr = this.checkAndFill(hr, "00", foundMin);

        // Each non-empty part is parsed and range-checked: hours 0 to 23, minutes and seconds 0 to
        // 59. Milliseconds are not checked.
        int i;
        String bywhat = "";
        if(!"".equals(hr)) {
           try {
               i = Integer.parseInt(hr);
               if(i < 0 || i > 23) {
                  // This throw only jumps to the catch below. That catch also handles non-numeric
                  // text such as "ab", and in both cases a message line is appended.
                  throw new IMException("");
               }
           }
           catch(Throwable e) {
               bywhat += "Invalid hour: " + hr + "\n";
           }
        }

        if(!"".equals(mi)) {
           try {
               i = Integer.parseInt(mi);
               if(i < 0 || i > 59) {
                  throw new IMException("");
               }
           }
           catch(Throwable e) {
               bywhat += "Invalid minute: " + mi + "\n";
           }
        }

        if(!"".equals(sc)) {
           try {
               i = Integer.parseInt(sc);
               if(i < 0 || i > 59) {
                  throw new IMException("");
               }
           }
           catch(Throwable e) {
               bywhat += "Invalid seconds: " + sc + "\n";
           }
        }

        // Every invalid part is reported together in one exception, one message line per part.
        if(!"".equals(bywhat)) {
           throw new IMException(bywhat);
        }

        // Empty parts simply vanish, so the result can be "", two, four, six or more characters
        // long.
        return hr + mi + sc + ms;
    }

    /**
    * convert new values of this type to its format for storing persistent.
    * @param request the request containting form data
    * @param name - name of the field
    */
    public String convertNewValue(HttpServletRequest request, String name) throws IMException {
        // Gathers the four sub-field parameters that input writes, under the keys convertInput
        // expects.
        Properties tags = new Properties();
        tags.setProperty("hr", IMType.getParameterValue(request, name, "hr"));
        tags.setProperty("mi", IMType.getParameterValue(request, name, "mi"));
        tags.setProperty("sc", IMType.getParameterValue(request, name, "sc"));
        tags.setProperty("ms", IMType.getParameterValue(request, name, "ms"));
        return convertInput(tags);
    }



    /**
     * The result is always "" or two characters. A one-character value is left-padded with the
     * first character of fillWith, and a longer value is cut to two characters.
     */
    public static String checkAndFill(String value, String fillWith, boolean fill) {
       // fillWith is normalized to exactly two characters: a null or one-character fill becomes
       // "00", and a longer one is truncated.
       if ((fillWith == null) || (fillWith.length() < 2)) {
           //default fill it with 00
           fillWith = "00";
       }
       if (fillWith.length() > 2){
           // change it to 2
           fillWith = fillWith.substring(0,2);
       }
       if (value == null) {
           if(fill) {
              return fillWith;
           }
           else {
              return "";
           }
       }
       // The fill flag matters only for empty or null input. For example, "5" always becomes "05",
       // and "123" becomes "12".
       switch (value.length()) {
           case 0:
               if (fill)
                   return fillWith;
               else return "";
           case 1:
               //fill in once
               return fillWith.charAt(0) + value;
           case 2:
               // already good
               return value;
           default:
               // too long, keep the first two characters
               return value.substring(0,2);
       }
   }






    /**
    * method to get the time format string
    */
    public static String getReportTimeFormat()
        throws IOException
    {
        // Always shows the hh:mm hint, whatever FORMAT is set to.
        return "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>hh:mm</I></FONT>";
    } //getReportTimeFormat



    /**
    * method to display the time format input field
    */
    public static String getReportTimeInput(String name, String value)
        throws IOException
    {
        // Builds only visible hour and minute inputs, with no seconds, milliseconds, handlers or
        // registration. Unlike input, the "qi_" prefix is not stripped here.
        String nameNoQI = name;
        String formattedPart = "";
        String hr = "";
        String mi = "";
        // A null or short value leaves the fields it cannot fill empty.
        if(value != null)
        {
            if (value.length() >= 2)
                hr = value.substring(0, 2);
            if (value.length() >= 4)
                mi = value.substring(2, 4);
        } //if
        /***
        * hour part of time
        ***/
        formattedPart += "<INPUT type=\"text\" " +
                            "name=\"" + name + "_hr" + "\" id=\"" + nameNoQI + "_hr" +"\"";
        // The ":" after the hour input sits between the two inputs as plain text.
        formattedPart += " value=\"" + Helper.htmlEncode(hr) + "\" size=2 maxlength=2>:";
        /***
        * minites part of time
        ***/
        formattedPart += "<INPUT type=\"text\" " +
                            "name=\"" + name + "_mi" + "\" id=\"" + nameNoQI + "_mi" +"\"";
        formattedPart += " value=\"" + Helper.htmlEncode(mi) + "\" size=2 maxlength=2>";
        return formattedPart;

    } //getReportTimeInput

    /**
    * the id attribute of the input, which should be give the focus for focusable input type
    **/
    public String getInputFocusID(String name) {
           // the id is hour input
           return name + "_hr";
    }

    private static String jsEscape(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20) {
                String hex = Integer.toHexString(c);
                out.append("\\u");
                for (int k = hex.length(); k < 4; k++)
                    out.append('0');
                out.append(hex);
            }
            else {
                out.append(c);
            }
        }
        return out.toString();
    }


    /**
     * Empty or null values give "". Otherwise the text from the inherited display is shortened by
     * three characters when the static FORMAT ends in ":ss", so "09:30:00" would become "09:30".
     */
    public String displayReport(String value) {
        if (null == value || value.length() == 0)
            return "";
        String tm = display(value);
        String format = getFormat();
        // This checks the shared FORMAT, not this instance's m_sFormat.
        if(format != null && format.endsWith(":ss")) {
           tm = tm.substring(0, tm.length() - 3);
        }
        return tm;
    }


    /**
     * A null sorts before any value, and two nulls are equal. Otherwise the canonized
     * six-character forms are compared as strings, which orders fixed-width digits by time. For
     * example, "0930" and "093000" compare equal, and milliseconds are ignored.
     */
    public static int compare(String tm0, String tm1) {

           // A new instance exists here only to call canonize.
           IMTypeTM tm = new IMTypeTM();
           if(tm0 == null) {
              return tm1 == null ? 0 : -1;
           }
           else if(tm1 == null) {
              return 1;
           }
           else {
              return tm.canonize(tm0).compareTo(tm.canonize(tm1));
           }
    }
}
