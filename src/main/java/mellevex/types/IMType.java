package mellevex.types;

import mellevex.exception.IMException;
import mellevex.exception.IMListFileReadException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDATE;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDA_TMColoredNoSeconds;
import mellevex.types.date.IMTypeDate;
import mellevex.types.date.IMTypePDOB;
import mellevex.types.date.IMTypeTM;
import mellevex.types.date.IMTypeTM_NoSeconds;
import mellevex.types.enumeration.IMTypeACTN;
import mellevex.types.enumeration.IMTypeACTV;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypeBoolean;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeCPT4;
import mellevex.types.enumeration.IMTypeCVTP;
import mellevex.types.enumeration.IMTypeDOCT;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.types.enumeration.IMTypeGRAT;
import mellevex.types.enumeration.IMTypeICD9;
import mellevex.types.enumeration.IMTypeMODA;
import mellevex.types.enumeration.IMTypeOHUB;
import mellevex.types.enumeration.IMTypePPRE;
import mellevex.types.enumeration.IMTypePRST;
import mellevex.types.enumeration.IMTypePSEX;
import mellevex.types.enumeration.IMTypeRPST;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.types.enumeration.IMTypeRTVD;
import mellevex.types.enumeration.IMTypeSPID;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypeSTRL;
import mellevex.types.enumeration.IMTypeTLVL;
import mellevex.types.enumeration.IMTypeTTYP;
import mellevex.types.enumeration.IMTypeUGRP;
import mellevex.types.enumeration.IMTypeUSAT;
import mellevex.types.enumeration.IMTypeac;
import mellevex.types.enumeration.IMTypebe;
import mellevex.types.enumeration.IMTyped2;
import mellevex.types.enumeration.IMTyped3;
import mellevex.types.enumeration.IMTypedc;
import mellevex.types.enumeration.IMTypedd;
import mellevex.types.enumeration.IMTypede;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.enumeration.IMTypehs;
import mellevex.types.enumeration.IMTypehu;
import mellevex.types.enumeration.IMTypeit;
import mellevex.types.enumeration.IMTypell;
import mellevex.types.enumeration.IMTypels;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.enumeration.IMTypepr;
import mellevex.types.enumeration.IMTypequ;
import mellevex.types.enumeration.IMTypere;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.enumeration.IMTypeyn;
import mellevex.types.flag.IMTypeFlag;
import mellevex.types.flag.IMTypeURGT;
import mellevex.types.flag.IMTypeod;
import mellevex.types.flag.IMTypeur;
import mellevex.types.number.IMTypeAM;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.number.IMTypeDateTimeInterval;
import mellevex.types.number.IMTypeLITM;
import mellevex.types.number.IMTypeNumber;
import mellevex.types.number.IMTypeSSIZ;
import mellevex.types.number.IMTypeUL;
import mellevex.types.number.IMTypeUS_US;
import mellevex.types.number.IMTypetj;
import mellevex.types.number.IMTypetn;
import mellevex.types.string.IMType0UPI;
import mellevex.types.string.IMTypeFLDR;
import mellevex.types.string.IMTypeLDSP;
import mellevex.types.string.IMTypeLLST;
import mellevex.types.string.IMTypeLT;
import mellevex.types.string.IMTypeMODY;
import mellevex.types.string.IMTypePAID;
import mellevex.types.string.IMTypePANM;
import mellevex.types.string.IMTypePN;
import mellevex.types.string.IMTypeString;
import mellevex.types.string.IMTypeUI;
import mellevex.types.string.IMTypeUPWD;
import mellevex.types.string.IMTypeci;
import mellevex.types.string.IMTypeeh;
import mellevex.types.string.IMTypeiS;
import mellevex.types.string.IMTypelO;
import mellevex.types.string.IMTypetd;
import mellevex.types.string.IMTypeti;
import mellevex.types.string.IMTypevl;
import mellevex.types.string.IMTypewa;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMStringTokenizer;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * this class is collection of helper functions for accessing types of fields
 * 
 * this is default implementions which can be overridden in derared classes
 */
public class IMType {
	
	public static final String MAXINPUTLENGTH = "maxInputLength"; // property key for the maximum input length

	// Cache DCTYPES objects
	static Map<String, IMType> TYPE_CACHE = 
			Collections.synchronizedMap(new HashMap<String,IMType>());
	
	// cache for types, map vr or colid to class
	static Map<String,Class<?>> TYPES = 
			Collections.synchronizedMap(new HashMap<String,Class<?>>());

    static
	{
		TYPES.put("PANM", IMTypePANM.class);
		TYPES.put("PAID", IMTypePAID.class);
		TYPES.put("LLST", IMTypeLLST.class);
		TYPES.put("MODY", IMTypeMODY.class);
		TYPES.put("FLDR", IMTypeFLDR.class);
		TYPES.put("SSIZ", IMTypeSSIZ.class);
		TYPES.put("LITM", IMTypeLITM.class);
		TYPES.put("ATNM", IMTypeATNM.class);
		TYPES.put("ATNO", IMTypeATNM.class);
		TYPES.put("p001", IMTypeATNM.class);
		TYPES.put("CPT4", IMTypeCPT4.class);
		TYPES.put("ICD9", IMTypeICD9.class);
		TYPES.put("MODA", IMTypeMODA.class);
		TYPES.put("PPRE", IMTypePPRE.class);
		TYPES.put("PSEX", IMTypePSEX.class);
		TYPES.put("RPST", IMTypeRPST.class);
		TYPES.put("RTVD", IMTypeRTVD.class);
		TYPES.put("STAT", IMTypeSTAT.class);
		TYPES.put("STRL", IMTypeSTRL.class);
		TYPES.put("RSRC", IMTypeRSRC.class);
		TYPES.put("OHUB", IMTypeOHUB.class);
		TYPES.put("BRDS", IMTypeBRDS.class);
		TYPES.put("CHGD", IMTypeCHGD.class);
		TYPES.put("ACTV", IMTypeACTV.class);
		TYPES.put("TLVL", IMTypeTLVL.class);
		TYPES.put("ACTN", IMTypeACTN.class);
		TYPES.put("TTYP", IMTypeTTYP.class);
		TYPES.put("SPID", IMTypeSPID.class);
		TYPES.put("CVTP", IMTypeCVTP.class);
		TYPES.put("DOCT", IMTypeDOCT.class);
		TYPES.put("DA", IMTypeDA.class);
		TYPES.put("TM", IMTypeTM.class);
		TYPES.put("DA_TM", IMTypeDA_TM.class);
		TYPES.put("DATE", IMTypeDATE.class);
		TYPES.put("PDOB", IMTypePDOB.class);
		TYPES.put("ac", IMTypeac.class);
		TYPES.put("gr", IMTypegr.class);
		TYPES.put("pr", IMTypepr.class);
		TYPES.put("PRST", IMTypePRST.class);
		TYPES.put("si", IMTypesi.class);
		TYPES.put("st", IMTypest.class);
		TYPES.put("ni", IMTypeni.class);
		TYPES.put("ur", IMTypeur.class);
		TYPES.put("re", IMTypere.class);
		TYPES.put("URGT", IMTypeURGT.class);
		TYPES.put("UGRP", IMTypeUGRP.class);
		TYPES.put("UPWD", IMTypeUPWD.class);
		TYPES.put("US_US", IMTypeUS_US.class);
		TYPES.put("iS", IMTypeiS.class);
		TYPES.put("PN", IMTypePN.class);
		TYPES.put("UI", IMTypeUI.class);
		TYPES.put("LT", IMTypeLT.class);
		TYPES.put("lO", IMTypelO.class);
		TYPES.put("UL", IMTypeUL.class);
		TYPES.put("ul", IMTypeUL.class);
		TYPES.put("IS", IMTypeNumber.class);
		TYPES.put("US", IMTypeNumber.class);
		TYPES.put("FL", IMTypeNumber.class);
		TYPES.put("FD", IMTypeNumber.class);
		TYPES.put("as", IMTypeNumber.class);
		TYPES.put("Is", IMTypeNumber.class);
		TYPES.put("ss", IMTypeNumber.class);
		
		TYPES.put("0UPI", IMType0UPI.class);
		TYPES.put("0SEX", IMTypePSEX.class);
		
		TYPES.put("0ZSS", IMTypeDA_TMColoredNoSeconds.class);
		TYPES.put("0ZSE", IMTypeDA_TMColoredNoSeconds.class);
		TYPES.put("0ZAS", IMTypeDA_TMColoredNoSeconds.class);
		TYPES.put("0ZAE", IMTypeDA_TMColoredNoSeconds.class);
		TYPES.put("0LSS", IMTypeDA_TMColoredNoSeconds.class);
		TYPES.put("0LSE", IMTypeDA_TMColoredNoSeconds.class);
		TYPES.put("0LAC", IMTypeACTN.class);
		
		TYPES.put("vl", IMTypevl.class);
		TYPES.put("yn", IMTypeyn.class);
		TYPES.put("os", IMTypeos.class);
		TYPES.put("o2", IMTypeos.class);
		TYPES.put("od", IMTypeod.class);
		TYPES.put("hs", IMTypehs.class);
		TYPES.put("TN", IMTypeTM_NoSeconds.class);
		TYPES.put("wa", IMTypewa.class);
		
		TYPES.put("xn", IMTypeNumber.class);
		TYPES.put("xs", IMTypeString.class);
		TYPES.put("xd", IMTypeDA_TM.class);
		TYPES.put("xi", IMTypeDateTimeInterval.class);
		TYPES.put("xb", IMTypeBoolean.class);
		TYPES.put("AM", IMTypeAM.class);
		TYPES.put("tj", IMTypetj.class);
		TYPES.put("tn", IMTypetn.class);
		TYPES.put("ti", IMTypeti.class);
		TYPES.put("td", IMTypetd.class);
		TYPES.put("qu", IMTypequ.class);
		
		TYPES.put("tr", IMTypeDateTimeInterval.class);
		TYPES.put("ci", IMTypeci.class);
		TYPES.put("de", IMTypede.class);
		TYPES.put("ll", IMTypell.class);
		TYPES.put("ls", IMTypels.class);
		TYPES.put("be", IMTypebe.class);
		
		TYPES.put("dc", IMTypedc.class);
		TYPES.put("dd", IMTypedd.class);
		TYPES.put("d2", IMTyped2.class);
		TYPES.put("d3", IMTyped3.class);
		
		TYPES.put("hu", IMTypehu.class);
		TYPES.put("sn", IMTypeUL.class);
		TYPES.put("eh", IMTypeeh.class);
		TYPES.put("e2", IMTypeeh.class);
		TYPES.put("it", IMTypeit.class);

		/*
		 *  artificial field types. 
		 *  e.g. IMTypeLDSP with VR "" (empty) get selected for fields which doesn't have
		 *  a VR but have configuration in <CONF>/types/[..].cfg
		 */
		TYPES.put("", IMType.class);
		TYPES.put("LDSP", IMTypeLDSP.class);
		TYPES.put("USAT", IMTypeUSAT.class);
		TYPES.put("GRAT", IMTypeGRAT.class);
	}

	/**
	 * @return provides the filter suitable for searching in this type of field
	 */
	public IMFilter getFilter(int searchType)
	{
 		// -20 selects the plain search filter
 		if (searchType == -20)
	    	return new IMFilterSearch(searchType);
	    else
	    	return new IMFilterSearchSelect(searchType);
	}

    public final static String ENFORCEVALUELIST = "enforceValueList";
    public final static String ISSTRICTENUM = "isStrictEnum";
    
	/**
	 * Class names (as returned by Class.toString()) of string array types. 
	 * Array types are types where multiple values are stored into 1 field.
	 */
	protected static Set<String> STRING_ARRAY_TYPES = new HashSet<String> ();
	
	//****************************************************************
	//
	// logging functions - for debugging etc. 
	//
	//****************************************************************
    protected final static boolean DEBUG = false;
	protected static Syslog m_logger = new Syslog("IMType", 
			0,
			IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * Shared default for custom, so callers and overrides must only read it.
	 */
	private static final Properties EMPTYPROPS = new Properties();
	
	protected void debug(String s)
	{
		if (DEBUG)
			System.err.println("IMType:: " + s);
	}
	
	protected static void DEBUG(String s)
	{
		if (DEBUG)
			System.err.println("IMType:: " + s);
	}
	
	public static IMType getTypeForColid(String colid)
	{
		String vr = IMBaseFieldManager.staticGetVR(colid);
		return getTypeFor(colid, vr);
	}
	
	/**
	 * Get Java implementation of a type for given COLID.
	 * 
	 * @param colid
	 * @param vr specified vr if dctypes.vr should be overriden according types configuration in <conf>/types/ directory.<br>
	 *           If vr is null empty String is used 
	 * @return Java implementation for given colid
	 */
	public static IMType getTypeFor(String colid, String vr)
	{
		// A null VR becomes "", which TYPES maps to the plain IMType.
		if (vr == null) {
			vr = "";
		}

		// Cached instances are handed to every caller with the same key, so a type must not keep
		// per-request state.
		IMType retv = TYPE_CACHE.get(colid);
		if (retv != null)
			return retv;
		try
		{
			if (TYPES.containsKey(colid))
			{
				IMType it = (IMType)(TYPES.get(colid)).newInstance();
				TYPE_CACHE.put(colid, it);
				return it;
			}
		}
		catch (Exception e)
		{
			Helper.defaultCatch(e);
		}
		return getTypeFor(vr);
	}

	/**
	 * Get Java implementation of a type based on vr from dctypes.<br>
	 * 
	 * @param vr specified vr
	 * @return Java implementation for given VR
	 */
	public static IMType getTypeFor(String vr)
	{
       IMType retv = TYPE_CACHE.get(vr);
        if (retv != null)
            return retv;
		try 
		{	
			if (!TYPES.containsKey(vr))
			{
				PreparedStatement stmt = IMEnv.getDB().prepareStatement("select * from Dctypes where VR=?");
				stmt.setString(1, vr);
				ResultSet rs   = stmt.executeQuery();
				if (rs.next())
				{
					final String DBTYPE = rs.getString("DBTYPE");
					if ("INT".equals(DBTYPE) || "FLOAT".equals(DBTYPE) || "BIGINT".equals(DBTYPE) || DBTYPE.startsWith("DECIMAL"))
						TYPES.put(vr,IMTypeNumber.class);
					else
						TYPES.put(vr,IMType.class);				
				}
				else
					Helper.ERRORLOG("Unrecognised VR: "+vr);
				rs.close();
			}
			// For a VR without a Dctypes row, TYPES.get yields null and this call fails into the
			// catch. A fresh, uncached IMType is returned, so the query and the log entry repeat
			// on the next call.
			IMType tmpRetv = (IMType)(TYPES.get(vr)).newInstance();
            // Two threads missing the cache at the same time may each create an instance. The
            // later put replaces the earlier one.
            TYPE_CACHE.put(vr, tmpRetv);			
			return tmpRetv;
		}
		catch (Exception e)
		{
			Helper.defaultCatch(e);
		}
		return new IMType();
	}
	
	/**
	 * Formatting text, especially date and time, for display in user interface.
	 * 
	 * @param val
	 */
	public String displayText(String val)
	{
		return val==null ? "" : val;
	}

	public String displayReport(String value)
	{
		return display(value);
	}
    
    public String display(String value)
    {
        // display HTML-encodes the result of displayText, so subclasses override displayText and
        // get the encoding here.
        return Helper.htmlEncode(displayText(value));
    }

    /**
	 * Process formatted output string so that it is suitable for sending to printer, parsing 
	 * in JavaScript or onscreen.
	 * 
	 */
	public String displayProcessable(String value)
	{
		return Helper.encodeProcessable(value);
	}
	
	/**
	 * Formatting text for display in user interface. Additionally this method know
	 * about typical uses within Result table and for example provides additional formatting 
	 * in multi-value fields
	 * 
	 * @param val text
	 * @param colid
	 * @param res Result which the val is coming from
	 * @param pr properties, which come from custom Result display configurations
	 */
	public String displayFieldText(String val, String colid, Result res, Properties pr)
	{
		return displayText(val);
	}

    public String displayField(String value, String colid, Result res, Properties pr, IMSession session)
    {
        return Helper.htmlEncode(displayFieldText(value, colid, res, pr));
    }

	/**
	 * Formatting text in *very* details for display in user interface. Usually more
	 * details than long version.
	 * 
	 * @param val
	 */
	public String displayLongText(String val)
	{
		return displayText(val);
	}
	
    /**
     * @see #displayLongText(String)
     */
    public String displayLong(String val)
    {
        return Helper.htmlEncode(displayLongText(val));
    }
    
    /**
     * @see #displayLongText(String)
     * => adds HTML new lines and bold font for HTML display
     */
    public String displayFullFormatted(String value)
    {
        // Encodes the raw value, not the output of displayLongText.
        if (value == null)
        	return "";
        return Helper.htmlEncode(value, false, true);
    }

    
	/**
	 * Formatting text for equality comparition, and index for full text search.
	 * @param val
	 */
	public String canonize(String val)
	{
		return val==null ? "" : val;
	}
	
    /**
     * @return collapses multi field, so there is no dulpicity of any value
     */
    public String collapse(String value)
    {
       	// Removes repeated entries from a backslash-separated multi-value, keeping the order in
       	// which entries first appear. For example, "A\B\A" becomes "A\B". The buffer keeps every
       	// stored entry between backslashes, so the indexOf test matches whole entries only and "A"
       	// is not taken as a duplicate of "AB".
       	ValTokenizer tok=new ValTokenizer(value,'\\');
    	StringBuffer collapsedVal =  new StringBuffer("\\");
    	String currentToken = null;
       	while(tok.hasMoreTokens()) {
    		currentToken = tok.nextToken();
    		if (-1 == collapsedVal.toString().indexOf("\\"+currentToken+"\\"))
    			collapsedVal.append(currentToken+"\\");
    	}    		
       	// Drops the leading and trailing backslash added by the buffer.
       	value = collapsedVal.substring(1,collapsedVal.length()-1);
		return value;    	
    }

    
	/**
	 * Generate HTML input code for query field. 
	 * 
	 * @param prefix name of the HTML input field 
 	 * @param value text to be prepopulated into field
	 * @param scriptOnlyInit true, if only Javascript is needed to initialize form fields
 	 * @param sess current session
	 * @return HTML code, or null if the default text input is to be used
	 * @throws IOException
	 */
    public String input(String prefix, String value, boolean scriptOnlyInit,
                            IMSession sess, Properties custom) 
				throws IOException
	{
	    return null;
	}
	
	public final String input(String prefix, String val, IMSession sess) 
				throws IOException
	{
	    return input (prefix, val, false, sess, EMPTYPROPS);
	}
	
	/**
	 * @return converted input value (filter) for query
	 */
	public static String convertInput(HttpServletRequest req, String prefix)
				throws IMException
	{
		return req.getParameter(prefix);
	}
	/**
	 * @return converted input value for dynamic query field
	 */
	public String convertInput(Properties req)
				throws IMException
	{
		return null;
	}
	
	/**
	 * Escape value for use in SQL statements, especially in string values. 
	 * 
	 * @param inp unescaped input string
	 * @return escaped string
	 */
	public String convertSQL(String inp)
	{
		return inp;
	}

	/**
	 * Generates Hidden HTML input filed which contains first value of field
	 * so we know if user changed the field or not
	 * 
	 * @param prefix name of the field 
 	 * @param value text to be prepopulated into field
	 * @param first true if this is the first input for current query
	 * @return HTML Input text
	 */
	public String inputOldValue(String prefix, String value, boolean first)
		throws IOException
	{
        // When first is true, no hidden input is written, so convertOldValue later yields null for
        // this field.
        if (first)
            return "";
        String val = Helper.htmlEncode(value);
        return "<INPUT type=hidden name=\"qo_" + prefix + "\" value=\"" + val + "\">";
    }
    
	/**
	 * Returns previous (hidden) value of query field
	 * 
	 * @param req request
 	 * @param prefix name of the field
	 * @return previous value
	 */
	public final static String convertOldValue(HttpServletRequest req, String prefix)
	{
		return req.getParameter("qo_" + prefix);
	}
	
	/**
	 * Escapes a value for a single-quoted JavaScript literal. Backslashes are doubled first,
	 * because escaping quotes first would double the backslash added before each quote. For
	 * example, a'b\ becomes a\'b\\.
	 */
	protected final static String jsConvert(String val)
	{
		return Helper.replace(Helper.replace(val, "\\", "\\\\"), "'", "\\'");
	}

    /**
     * HTML input of query field.
     * 
     * @param prefix
     * @param value
     * @param manager
     * @param scriptOnlyInit
     * @param session
     * @throws IOException
     * 
     * @deprecated public final String inputField(...., Properties prop, ...)
     */
	public final String inputField(String prefix, String val, IMBaseFieldManager manager,
                            boolean scriptOnlyInit, IMSession sess) 
				throws IOException
	{
		return inputField(prefix, val, manager, EMPTYPROPS, scriptOnlyInit, sess);
	}

	/**
	 * The length is the VR length from the field manager, or 32 when that is missing or not a
	 * plain integer (such as "10,2"). It is lowered to the column length when that is positive and
	 * smaller. A VR length of 64 with a column length of 40 gives 40; a VR length of 20 with a
	 * column length of 40 gives 20.
	 */
	public final static int getInputLength(String colid, IMBaseFieldManager fm)
	{
	    // A null field manager falls back to the default one.
	    if (fm == null)
	        fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
	    
	    final int dblen = fm.getMaxLen(colid);
	    String vrlen;
	    int theInputLength = 32; //maxlen value default

	    try 
	    {
	        vrlen = fm.getLength(colid);
	        theInputLength = Integer.parseInt(vrlen);
	    }
	    catch (Throwable t) 
	    {
	       //swallowed, fallback to theInputLength = 32 is already done
	    }

	    if (dblen > 0)
	        theInputLength = (dblen < theInputLength) ? dblen : theInputLength;
        
		return theInputLength;
	}
    
	/**
	 * Returns HTML Input of query field.
	 */
	public final String inputField(
	        String prefix, String val, IMBaseFieldManager fm, 
	        Properties custom,
            boolean scriptOnlyInit, IMSession sess)
			throws IOException
	{
		// 1. give the subclass a chance to generate a top-level place-holder
		String topOne = input ("qi_" + prefix, val, scriptOnlyInit, sess, custom);
		if (topOne != null)
		    return topOne;
		
        String colid  = DBLayoutDataSource.field2COLID(prefix);
        String strHtml = "";
        
        final int theInputLength = getInputLength(colid, fm);
 	    // The size attribute comes from "inputLength", defaulting to getInputLength, and is capped
 	    // by "maxInputLength" when both parse as integers.
 	    String strTheInputLength = custom.getProperty ("inputLength",   "" + theInputLength);

 	    // maxInputLength should always be specified as an integer
 	    final String strTheMaxInputLength = custom.getProperty(MAXINPUTLENGTH);
 	    if (strTheMaxInputLength != null) {
 	        try {
 	            final int iTheInputLength = Integer.parseInt(strTheInputLength);
 	            final int iTheMaxInputLength = Integer.parseInt(strTheMaxInputLength);
 	            strTheInputLength = "" + Math.min(iTheInputLength, iTheMaxInputLength);
 	        } catch (NumberFormatException nfe) {
 	            //unparsable - ignored, keep the input length
 	        }
 	    }

 	    long maxInputLen = theInputLength;
 	    
		try
        {
         maxInputLen = Long.parseLong(custom.getProperty("maxValueLength"));  
        }
        catch (Throwable t)
        {
         //swallowed - keep maxInputLen at "dbname length"    
        }

 	       
	    final String strOnChangeUrl = custom.containsKey ("onChangeUrl")
         ? " onChange=\"" + custom.getProperty ("onChangeUrl") + "\"" 
         : "";
	           	    
 	    // maxlength is the smaller of getInputLength and "maxValueLength", so "maxValueLength" can
 	    // only lower it. With a computed length of 40, a maxValueLength of 100 gives 40 and a
 	    // maxValueLength of 20 gives 20.
 	    long maxlength = Math.min(theInputLength, maxInputLen); 
 	    
		String encodedVal = Helper.htmlEncode(val);
		// Script-only mode emits an assignment to a field of an existing form, referenced as f,
		// instead of markup. The value is escaped by jsConvert for a single-quoted JavaScript
		// string.
		if (scriptOnlyInit)
			strHtml += "f.qe_"+prefix+".value='" + jsConvert(val) + "';";
		else
			strHtml += "<INPUT type=text name=\"qe_" + prefix +"\""
				+ getOnKeyDownPart("qe_" + prefix) + strOnChangeUrl
				+ " id=\"qe_" + prefix +"\" value=\""
					+ encodedVal + "\" size=\"" + strTheInputLength  + "\" maxlength=\""
					+ 	maxlength + "\">" 
                +"<script language=javascript>registerInput(\"" + prefix + "\", \"simpleQE\");</script>";
                 
		
		return strHtml;
	}
	
	/**
	 * Returns the ID of the input element which is to receive the focus.
	 */
	public String getInputFocusID(String prefix)
	{
		return "qe_" + prefix;
	}
	
	/**
	 * returns (optional) onKeyDown-Part, used to call to a cusutomized
	 * method in imscript.js
 	 */
	protected String getOnKeyDownPart (String prefix)
	{
 	    return ""; 
	}
	
	public final String inputField(String prefix, String val,
                                        IMBaseFieldManager fm,
                                        IMSession sess)
            throws IOException
    {
        return inputField(prefix, val, fm, EMPTYPROPS, false, sess);
    }

	/**
	 * Prepends the hidden "qo_" copy that convertInputField compares against. "EmptyInit" in
	 * custom suppresses it, and script-only mode never writes it.
	 */
	public String inputField(String prefix, String value, Properties custom,
	                                     IMBaseFieldManager fm, boolean scriptOnly, IMSession sess)
	        throws IOException
	{
        String strOldVal = scriptOnly ? ""
                : inputOldValue(prefix, value, custom.containsKey ("EmptyInit"));
        String strExtra  = inputField(prefix, value, fm, custom, scriptOnly, sess);
        return strOldVal + strExtra;
	}
	
	/**
	 * Generate HTML select field
	 */
	public void printSelectField(JspWriter out, String field, String tablex, String filter,
                                  IMBaseFieldManager fm)
				throws IOException
	{
		out.println ("<SELECT name=\"qs_"+field+"\" size=10>");

		try
		{
            String dbField = fm.getDbName(field);
			if (!"".equals(filter))
				filter = " WHERE "+filter.substring(5);
			try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
				"select distinct "+dbField+" from "+tablex+filter+" order by "+dbField);
			ResultSet rs = stmt.executeQuery()) {
			while (rs.next())
			{
				String val = rs.getString  (dbField);
				if (val != null)
				{
				    // The option text falls back to the raw value when an overriding display
				    // returns null.
				    String valind = display(val);
					val = Helper.htmlEncode(val);
					if (valind == null)
						out.println ("<OPTION value=\""+val+"\">"+val);
					else
						out.println ("<OPTION value=\""+val+"\">"+valind);
				}
			}
			}
		}
		catch (Throwable th)
		{
		}
		out.println ("</SELECT>");
	}
    
    /**
     * Generate HTML select field
     */
    public void printSelectField(Writer out, String prefix, ConfigFileResult res)
                throws IOException
    {
        out.append ("<SELECT name=\"qs_" + prefix + "\" size=10>\n");
        while(res.next())
        {
            String val = res.getValue(prefix);
            if (val != null)
            {
                String valind = display(val);
                val = Helper.htmlEncode(val);
                if (valind == null)
                    out.append("<OPTION value=\"" + val + "\">" + val + "\n");
                else
                    out.append("<OPTION value=\"" + val + "\">" + valind + "\n");
            }
        }
        out.append ("</SELECT>");
    }

    /**
     * Returns the changed value of a query field, null if it was not changed.
     * 
     * @param req
     * @param prefix
     * @throws IMException
     */
	public String convertInputField(HttpServletRequest req, String prefix)
				throws IMException
	{
	    final String strOldVal = convertOldValue(req, prefix);
        final String strNewVal = convertNewValue(req, prefix);

        boolean isHttpIface = false;
        final IMSession sess = IMSession.getSession();
        if (sess.sessionVariables != null)
            isHttpIface = "true".equals(sess.sessionVariables.getProperty ("httpIface"));
                                                  
        // HTTP interface: without an OLD value the NEW value is always taken
        if (isHttpIface && strOldVal == null && strNewVal != null)
            return strNewVal;

        // unchanged value
        if (canonize(strNewVal).equals(canonize(strOldVal)))
            return null;

        // default value AFTER comparing, so that canonize does not influence the
        // compared result so much
        if (strNewVal == null)
            return "";
        
        // default
        return strNewVal;
	}
	
	/**
	 * get value from request for fields that are implemented via several separated inputs. 
	 * 
	 * @param request
	 * @param field
	 * @param name of the components, typically correspond to $Filters.<i>field</i>.s<i>name</i> 
	 */
	protected final static String getFieldComponentValue(HttpServletRequest request, String field, String name)
	{
		// Reads "qi_<field>_<name>", which is the name scheme the component inputs must use. A
		// missing parameter gives "".
		String result = "";
		String temp = request.getParameter("qi_" + field+"_"+name);
		if (temp != null)
			result = temp;
		return result;
	}

	/**
	 * Returns the value of the text input of the given field.
	 */
	public static String getFieldValue (HttpServletRequest request, String colId) 
				throws IMException
	{
	    return convertInput (request, "qe_" + colId);
	}

	/**
	 * The select ("qs_") wins over the text input ("qe_"). A missing select, or its "[-]" entry,
	 * falls back to the text input.
	 */
	public String convertNewValue(HttpServletRequest req, String prefix)
				throws IMException
	{
	    // Select first to allow input-select combination
		String tmp = req.getParameter ("qs_" + prefix);
		if (null == tmp || "[-]".equals (tmp))
		    tmp = getFieldValue (req, prefix);

		return tmp;
	}
	
	/**
	 * Creates SQL code fragment for UPDATE command for given field. It creates only 
	 * the "colname='value'" part, no ", (comma) is added in front of this text.<br>
	 * If colname is <code>null</code> or <code>""</code>, or the value is <code>null</code>,
	 * empty string ("") is returned
	 * 
	 * @param colname - name of column
	 * @param value - value to be stored in column
	 * @param quote - quote character put around the value
	 */
	protected final String createSQLFieldUpdateClause(String colname, String value, String quote)
	{
		String retV = "";

		if (colname != null && !"".equals(colname) && value != null)
		{
			if (quote == null)
				quote = "";

			value = Helper.replace(Helper.replace(convertSQL(value), "\\", "\\\\"), "'", "\\'");
			retV = colname + "=" +quote+ value + quote;
		}
		return retV;
	}
	
	/**
	 * Creates the assignment part of SQL UPDATE command to update the field specified by field to 
	 * contain value now. While the given SQL clause is of correct format for SQL commands,
	 * it needs attention if values are multi-fields 
	 * 
	 * @param field name of table field
	 * @param now value of the field (now)
	 * @param fm FieldManager to get additional informaton about given field
	 * @return SQL update clause, it return EMPTY string "" in case of error.
	 */
	public String createUpdateClause(String field, String now, IMBaseFieldManager fm)
	{
		String retV = "";
		try
		{
			String colname = fm.getDbName(field);
			String quote = "";
			if (fm.isChar(field))
			{
				quote = "'";
				// limit length of stored string
				String vrLengthStr = fm.getLength(field);
				if (vrLengthStr != null && -1 == vrLengthStr.indexOf(",") )
				{
					int vrLen = Integer.parseInt(vrLengthStr);
					int dbLen = fm.getMaxLen(field);		
						
					if (dbLen > 0)
						vrLen = (vrLen == 0 || dbLen < vrLen) ? dbLen : vrLen;
						
					if (now != null && vrLen > 0 && now.length() > vrLen)
						now = now.substring(0, vrLen);
				}
			}
			retV = createSQLFieldUpdateClause(colname, now, quote);
		}
		catch (Throwable t)
		{
			// most probably the fieldmanager doesn't recognize this field
			// return EMPTY string.
		}
		return retV;
	}
	
	/**
	 * Creates -t options in modify file.
	 * 
	 * @param field
	 * @param vr
	 * @param val
	 * @return created line
	 */
	protected String createModFileTag(String field, String vr, String val)
	{
		String retV = ""; 
		if (field!=null && vr!=null && val!=null)
		{																											
		    val = Helper.replace(Helper.replace(val, "\\", "\\\\"), "\"","\\\"");
		    
			retV = "-t \""+ "(" + field +")"+"\"" + " -r " + vr + " -v "+"\"" + val +"\"\n";
		}
		return retV;
    
	}
	
	/**
	 * Creates entry in modify file for this single field.<br>
	 * If derived class can modify multiple fileds in one action, such class
	 * should not use this method. Instead it should use methods it is using.
	 * @param field
	 * @param val
	 * @param fm
	 * @see IMType#createModFileTag(String, String, String) 
	 * @return entry in -t modify file format
	 */
	public String createModFileEntry(String field, String val, IMBaseFieldManager fm)
	{
		// Modify MED
		String retV = "";
		String tag = fm.getDicomTag(field);
		String vr = fm.getVR(field);
		retV += createModFileTag(tag, vr, val);
		if (vr == "st")
			throw new RuntimeException("IMType::createModFileEntry(st) returning "+retV);  
		return retV;
	}	
	
	/**
	 * Creates entry in modify file for one custom field.<br>
	 * 
	 * @param tag only one custom (private) attribute tag
	 * @param val
	 * @return entry in -p modify file format
	 */
	protected final String createModEntryForCustomField(String tag, String val)
	{
	    StringBuilder sb = new StringBuilder(64);
	    sb.append("-p \"").append(tag).append("\"");
	    if (val == null)
	        sb.append(" -d");
	    else {
	        String quotedVal = Helper.replace(
	                Helper.replace(val, "\\", "\\\\"),
	                "\"","\\\"");
	        sb.append(" -v \"").append(quotedVal).append("\"");
	    }
        sb.append("\n");
	    return sb.toString();
	}
	
	/**
	 * Creates entries in modify file for this custom fields.<br>
	 * 
	 * @param field single field
	 * @param val
	 * @return entry in -p modify file format
	 */
	public String createCustomFieldModEntry(String field, String val, IMBaseFieldManager fm)
	{
	    final String tag = fm.getCustomField(field);
	    // Fields without a custom tag produce no entry.
	    if (tag == null)
	        return "";
	    return createModEntryForCustomField(tag, val);
	}
	
	/**
	 * Formatting filter string from DCTABLES for display in user interface. 
	 * 
	 * @param val
	 */
	protected String displayFilter1(String val)
	{
		// the filter should be readable
		if (val == null)
			return display(val);
		// A leading "!" is shown apart from the value, so "!abc" appears as "! abc".
		if (!val.startsWith("!"))
			return display(val);
		return "! "+display(val.substring(1));
	}
    public final String displayFilter(String val)
    {
        return displayFilter(val, false);
    }

    public final String displayFilter(String val, boolean isLong)
    {
    	return displayFilter(val, isLong, false);
    }

    /**
     * Renders a filter for display. Search-style filters show the strictness sign, with
     * parentheses only when that sign is non-empty, and join parts with the localized OR. The bold
     * tags wrap only the operators, leaving the values plain. Empty parts are shown as the
     * localized termEMPTY, and isSimple drops all HTML.
     */
    public String displayFilter(String val, boolean isLong, boolean isSimple)
    {
        IMFilterString filterString = new IMFilterString();
        try
        {
            filterString.parseFilterString(val);
            if(!filterString.isInUse())
            	return "";
			if (IMFilterString.isFilterSearchStyle (val))
			{
				String res = "";
				boolean b = IMFilter.CBSIGNS[filterString.getStrictness()].length() > 0;
				res += (isSimple ? "" : "<b>");
				if (filterString.isNegated())
					res += "!";
				res +=  IMFilter.CBSIGNS[filterString.getStrictness()]+(b ? "(" : "");
				
				IMFilterStringPart[] parts=filterString.getFilterStringParts();
				boolean first = true;
				for (int i=0; i<parts.length; ++i)
				{
					if(!first)
						res += " "+LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_OR").toUpperCase()+ " ";
					first = false;
					// In search style, a part is shown without displayText formatting.
					String part = IMFilterStringPart.legacifyBackslashes(parts[i].getContent(false, false));
					if (!isSimple)
						part = Helper.htmlEncode(part);
					if (parts[i].getContent(true, false)==null || "".equals(parts[i].getContent(true, false)))
						part += (isSimple ? "" : "<i>") +LocalizedMessage.getSimpleMessage("termEMPTY")+ (isSimple ? "" : "</i>");
					res += (isSimple ? "" : "</b>") + part + (isSimple ? "" : "<b>");
				}
				if(b) res+=")";
				res  += (isSimple ? "" : "</b>");
				return res;
			}
			else
            {
            	// Other extended filters join parts with ";", format each value with displayText
            	// or displayLongText, and wrap a negated list in "!(...)".
            	StringBuffer sb=new StringBuffer();
            	IMFilterStringPart[] parts=filterString.getFilterStringParts();
            	for(int i=0; i<parts.length; ++i)
            	{
            		if (sb.length()>0) sb.append(";");
            		String part = IMFilterStringPart.legacifyBackslashes(parts[i].getContent(false, false));
            		// "~" is removed from empty parts before the empty marker is added.
            		if (parts[i].getContent(true, false)==null || "".equals(parts[i].getContent(true, false)))
            			part=Helper.replace(part, "~", "") + (isSimple ? "" : "<i>") +LocalizedMessage.getSimpleMessage("termEMPTY")+ (isSimple ? "" : "</i>");
            		else
            		{
    					if (isLong)
    						part = displayLongText(part);
    					else
    						part = displayText(part);
    					if (!isSimple)
    						part = Helper.htmlEncode(part);
    				}
            		sb.append(part);
            	}
            	if(filterString.isNegated())
            		return "!("+sb.toString()+")";
            	else
            		return sb.toString();
            }
        } 
        catch (IMException e) // Not an extended search string
        {
            // so try the legacy format
            Helper.DEBUG("IMType.displayFilterLong", Helper.throwable2String(e));
            // A parse failure means the legacy format: ";"-separated entries are formatted one by
            // one and joined with "; ", and substring(2) drops the leading separator.
            String tmp = "";
            IMStringTokenizer st = new IMStringTokenizer(val, ';');
            while (st.hasMoreTokens())
            {
                val = st.nextToken();
                if (isLong)
                    tmp += "; " + displayFilterLong1(val);
                else
                    tmp += "; " + displayFilter1(val);
            }
            if (!tmp.equals(""))
                tmp = tmp.substring(2);   
            return tmp;
        }
    }

	public int getDefaultSearchFilterMode() 
	{
		return 2;
	}

	/**
	 * @see IMType#displayFilter(String)
	 * This method returns long filter representation.
	 * 
	 * @param val
	 */
	protected String displayFilterLong1(String val)
	{
		// the filter should be readable
		return displayLong(val);
	}
	
	/**
	 * @see IMType#displayFilterLong(String)
	 * 
	 * @param val
	 */
	public String displayFilterLong(String val)
	{
		return displayFilter(val, true);
	}
    
	/**
	 * Dynamic field creation for searchfield.
	 * Overrrides are not possible currently
	 **/
	public static String inputFilter(String prefix, String value, Properties custom)
	{
		return "";
	}
	
	/**
	 * @returns SQL clause which can be used inside WHERE part of an SQL
	 *   command to filter the given field.
	 *   
	 * @param fieldname
	 * @param value
	 */
	public String filterSQLClauseAND(String fieldname, String value)
	{
		// Array detection compares Class.toString() output, so STRING_ARRAY_TYPES entries must
		// have the form "class <qualified name>".
		boolean stringArrayType = STRING_ARRAY_TYPES.contains(getClass().toString());

		IMFilterString filterString = new IMFilterString();
		try
		{
			filterString.parseFilterString(value);
		}
		catch(IMException ime)
		{
			Helper.DEBUG("IMType.filterSQLClauseAND", ime.getMessage());
			try
			{
				filterString.parseFilterString("\""+value+"\"");
			}
			catch (IMException e)
			{
			}
		}
		return filterString.getSQLClause(fieldname, stringArrayType);
	}
	

    public String createQRClause(String field, String value)
    {
	    // Uses the same parsing fallback as filterSQLClauseAND; a null value yields "".
	    if (value == null)
	    	return "";
		boolean stringArrayType = STRING_ARRAY_TYPES.contains(getClass().toString());

        IMFilterString filterString = new IMFilterString();
        try
		{
			filterString.parseFilterString(value);
		}
		catch(IMException ime)
        {
            Helper.DEBUG("IMType.filterSQLCloseAND", ime.getMessage());
            try
			{
				filterString.parseFilterString("\""+value+"\"");
			}
			catch (IMException e)
			{
			}
        }
        return filterString.getQRClause(field, stringArrayType);
    }
	
	/**
	 * An escaped '*' or '?' does not count, so "a\*b" has no wildcard. A backslash at the very end
	 * simply ends the scan.
	 */
	protected final static boolean containsWildCard(String s)
	{
		if (s == null)
			return false;
		int maxI = s.length();
		for (int i=0; i<maxI; ++i)
		{
			char tmpC = s.charAt(i);
			if (tmpC == '\\')
			{
				++i;
				continue;
			}
			if (tmpC == '*' || tmpC == '?')
				return true;
		}
		return false;
	}

	/**
	 * Returns if the value matches the filter, taking into account
	 * wildcard characters and backslash escapes.
	 */
	protected final static boolean isWildCardMatching(String Filter, String val)
	{
		if (val == null || Filter == null)
			return false;
		
		if ("*".equals(Filter))
			return true;

		int ff = 0;
		int fvMax = Filter.length();
		int vf = 0;
		int vvMax = val.length();
		for (;ff<fvMax && vf<vvMax; ++ff,++vf)
		{
			char fC = Filter.charAt(ff), vC = val.charAt(vf);				
			if (fC=='\\')
			{
				++ff;
				if (ff >= fvMax)
					return false;
				fC = Filter.charAt(ff);
				if (fC != vC)
					return false;
				continue;
			}
			if (fC == '*')
			{
				int ff2 = ff; 
				// A run of stars acts as one star, so "a**c" behaves like "a*c".
				do
				{
					++ff2;
				}
				while (ff2 < fvMax && Filter.charAt(ff2) == '*');
				// Stars at the end of the filter accept whatever is left of the value.
				if (ff2>=fvMax)
					return true;
				fC = Filter.charAt(ff2);
				// A backslash right after the stars, with nothing left to escape, also accepts the
				// rest of the value.
				if (fC == '\\' && ff2+1 == fvMax)
					return true;
				// When '?' follows the stars, every remaining position is a candidate, since '?'
				// fits any character.
				boolean ignoreEmptyCharacter = false;
				// For an escaped character, the literal after the backslash is the one searched
				// for in the value.
				if (fC == '\\')
				{
					++ff2;
					fC = Filter.charAt(ff2);
				}
				else if (fC == '?')
					ignoreEmptyCharacter = true;

				// Tries every position where the next literal can occur and recurses on the rest
				// of both strings. This backtracking lets "*b" match "abab" through its last 'b'.
				// The cost grows with the number of stars times the length of the value.
				for (int vf2=vf; vf2 < vvMax; ++vf2)
				{
					if (val.charAt(vf2) == fC || ignoreEmptyCharacter)
					{
						boolean result;
						String rest1 = Filter.substring(ff2);
						String rest2 = val.substring(vf2);
						result = isWildCardMatching(rest1, rest2);
						
						if(result)
							return true;
					}
				}
				return false;
			}
			if (fC == '?' || fC == vC)
				continue;
			return false;
		}
		// Both strings were consumed together, so this is a full match.
		if (ff == fvMax && vf==vvMax)
		{
			return true;
		}
		// Only trailing stars may remain in the filter. "ab*" matches "ab", but "abc" does not
		// match "ab".
		if (ff < fvMax)
		{					
			for (; ff<fvMax; ++ff)
			{
				if (Filter.charAt(ff) != '*')
				{
					return false;
				}
			}
			return true;
		}
		// A value left over after the filter is used up, such as "abc" against "ab", is no match.
		return false;
	}

	
	/**
	 * Returns if fields value is in accord with filter.
	 * Some implemetations use this to filter out records from the result.
	 * 
	 * @param filter
	 * @param val
	 * @param caseInsensitive
	 */
	protected boolean isMatching1(String filter, String val, boolean caseInsensitive)
	{
		if (filter == null)
			return true;

		String Filter = IMFilterStringPart.doSubstitution(filter);

		if (val == null)
			val = "";

		boolean wc = containsWildCard(Filter);
		boolean reject = false;
		// Negation is stripped before the "~" check, so both "!~x" and "~!x" end up as a negated
		// contains match on x.
		if (Filter.startsWith("!"))
		{
			reject = true;
			Filter = Filter.substring(1);
		}
		else if (Filter.startsWith("~!")) 
		{
			reject = true;
			Filter = "~"+Filter.substring(2); // wc is automatically true
		}

		if (Filter.startsWith("~"))				 // Contains emulation
		{
			wc = true;
			Filter = Filter.substring(1);
			// A contains filter without its own wildcards is wrapped in stars, so "~abc" becomes
			// "*abc*". One that already has wildcards, such as "~a*c", is used as written.
			if (!containsWildCard(Filter))
				Filter = "*" + Filter + "*";
		}

		// This is checked after the prefixes are removed, so "!(empty)" selects non-empty values.
		if (Filter.equals("(empty)"))
			Filter = "";

		// Array values hold several entries separated by backslashes. Wrapping both sides in
		// backslashes makes a filter match whole entries only. Filter "b" is found in "a\b" (as
		// "\b\" in "\a\b\") but not in "a\bc".
		if (STRING_ARRAY_TYPES.contains(getClass().toString()))
		{
			// case insensitive - string array types
			String Filter1 = "\\" + Filter + "\\";
			String val1 = "\\" + val + "\\";
			if (wc)
			{
				// Backslashes are swapped for a placeholder because isWildCardMatching would read
				// them as escapes. The surrounding stars let the wrapped filter sit anywhere in
				// the value.
				return reject ^ isWildCardMatching(("*"+Helper.replace(Filter1, "\\", "<backslash!!!>")+"*").toLowerCase(), 
					Helper.replace(val1.toLowerCase(), "\\", "<backslash!!!>"));
			}
			else
			{
				return reject ^ (val1.toLowerCase().indexOf(Filter1.toLowerCase()) > -1);
			}
		}
		else
		{
			if (wc)
			{
				return reject ^ 
					isWildCardMatching(Filter.toLowerCase(), val.toLowerCase());
			}
			else
			{
				// Without wildcards, the filter's escapes are removed and the whole value must
				// equal it.
				return reject ^ 
						val.toLowerCase().equals(IMFilterStringPart.unEscape(Filter.toLowerCase()));
			}
		}
	}   
	
	/**
	 * Returns true when val satisfies the filter. Extended filters are split into parts that are
	 * OR-ed, and a negation applies to the combined result. A filter not in use matches
	 * everything.
	 */
	public boolean isMatching(String filter, String val, boolean caseInsensitive)
	{
		IMFilterString filterString = new IMFilterString();
		try
		{
			filterString.parseFilterString(filter);
			if (!filterString.isInUse())
				return true;
			IMFilterStringPart[] parts = filterString.getFilterStringParts();
			boolean tmp = false;
			for (int i=0; i < parts.length; ++i)
			{
				tmp |= isMatching1(parts[i].getContent(false, true), val, caseInsensitive);
			}
			if (filterString.isNegated())
				tmp = !tmp;
			return tmp;
		}
		catch(IMException e)
		{
			Helper.DEBUG("IMType.isMatching", Helper.throwable2String(e));
			// Legacy format: an optional leading "!" negates the whole list and ";" separates
			// alternatives, so "!a;b" rejects both "a" and "b".
			if (filter == null)
				return true;
				
			boolean reject = false;
			if (filter.startsWith("!"))
			{
				reject = true;
				filter = filter.substring(1);
			}
				
			boolean tmp = false;
			StringTokenizer tok = new StringTokenizer (filter, ";");
			while (tok.hasMoreElements())
			{
				tmp |= isMatching1((String)tok.nextElement(), val, caseInsensitive);
			}
			return reject ^ tmp;	
		}
	}    
  	
	/*
	 * HTTP-Interface-specific methods
	 */
	protected static String getParameterValue(HttpServletRequest req, String tag, String tagadd)
	{
		String value = req.getParameter("qi_" + tag + "_" + tagadd);
		if (value == null)
			value = "";
		return value;
	}
	
	public static String getValueDispFromRS(ResultSet rs, String colid) throws SQLException
    {
	    String FIELD = IMBaseFieldManager.staticGetDbName(colid);
        String val   = getValueFromRS(rs, FIELD);
        return IMBaseFieldManager.DEFAULTFIELDMANAGER.displayText(val, colid);
    }
    

    /**
	 * return value for field from result set. Element value can either be 
	 * 1) single database field or
	 * 2) database fields composed by using "," as separator.<br>
	 * In case if FIELD values are single database fields everything is relatively simple.
	 * If on the other hand FIELD consists of comma separated database fields, then the
	 * result value is concated for each database field using "_" as separator.
	 * 
	 * @param rs ResultSet, assumed to point to correct row requested
	 * @param FIELD
	 */
	public static String getValueFromRS(ResultSet rs, String FIELD) throws SQLException
	{
		if (FIELD.indexOf(',') < 0)
			return rs.getString(FIELD);
		else
		{
			String value;
			StringBuffer values = new StringBuffer();
			StringTokenizer st = 
				new StringTokenizer(FIELD, ",");
			while (st.hasMoreTokens())
			{
				value = rs.getString(st.nextToken());
				if (value == null)
					value = "";
				values.append("_"+value);
			}
			return values.substring(1); // remove first "_" character
		}
	}
    
    /**
     * generate an SQL-part to update a single field
     */
    public static String createSQLUpdateCommandFromColid(String colid, String value)
    {        
        String clause = "";
	    String fields = IMBaseFieldManager.staticGetDbName(colid);

	    if (fields == null)
	        return clause;
	    
	    final int comma = fields.indexOf(',');
	    if (comma < 0)
	        clause += ", " + fields + "='" + escapeSQLLiteral(value) + "'";
	    else {
	        // A db name containing a comma is treated as a date column and a time column. The
	        // value is split by IMTypeDA_TM.parseDateTime into those two parts.
	        final String sqlParts[] = IMTypeDA_TM.parseDateTime(value);
	        final String DATEFIELD  = fields.substring(0, comma);
	        // Everything after the first comma names the second column.
	        final String TIMEFIELD  = fields.substring(comma + 1);

	        clause += ", " + DATEFIELD + "='" + escapeSQLLiteral(sqlParts[0]) + "'";
	        clause += ", " + TIMEFIELD + "='" + escapeSQLLiteral(sqlParts[1]) + "'";
	    }
	    return clause;
    }

    /**
     * Escapes backslashes and single quotes of a value placed inside a quoted SQL string literal.
     */
    private static String escapeSQLLiteral(String value)
    {
        if (value == null)
            return value;
        return Helper.replace(Helper.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    /**
	 * returns the HTML-Select-Statement field
	 *
	 * Creates a SELECT box for names[] and inserts preselectedValue.
	 *
	 */
	public static StringBuffer inputSelect(String fieldName, String preselectedValue, String[] names, 
			Properties custom, boolean showEmpty, boolean isMultipleValue)
	{
		return inputSelect (fieldName, preselectedValue, names, names, custom, showEmpty, isMultipleValue);
	}

    
	 /**
	 * Creates a SELECT box for values[] and inserts preselectedValue.
	 * There correspodence between values in values[] and labels[].
	 * Additional attributes to INPUT filed my be added through custom. 
	 *
	 */
	public static StringBuffer inputSelect(String fieldName,
										   String preselectedValue, String[] values, String[] labels,
                                           Properties custom, boolean showEmpty, boolean isMultipleValue)
	{
		Properties preselectedValues = new Properties();
		if (preselectedValue != null)
		{
			if (-1 == preselectedValue.indexOf('\\'))
				preselectedValues.setProperty(preselectedValue, "");
			else
			{
				StringTokenizer tok = new StringTokenizer (preselectedValue, "\\");
				while (tok.hasMoreTokens())
				{
					preselectedValues.setProperty(tok.nextToken(),"");
				}
			}
		}
        final String strOnChangeUrl = custom == null || !custom.containsKey ("onChangeUrl")
         ? ""
         : " onChange=\"" + custom.getProperty ("onChangeUrl") + "\"";

		String Id = "qe_"+fieldName; 
		StringBuffer buffer = new StringBuffer ("\n<SELECT"+strOnChangeUrl
        		+" id='"+Id+"' name='");
		buffer.append(Id);
		buffer.append(isMultipleValue?"' MULTIPLE SIZE=2>\n":"'>\n");
        
		// The empty option is preselected only when preselectedValue is exactly "", since the
		// tokenizer drops empty pieces.
		if  (showEmpty)
			buffer.append (" <OPTION value=''"+(preselectedValues.containsKey("") ? " SELECTED":"")
					+">- - -\n");
				

		for (int i=0; i < values.length; ++i)
		{
			// Marking found values "ok" keeps them out of the extra options added below.
			if (preselectedValues.containsKey(values[i]))
				preselectedValues.setProperty(values[i], "ok");

			buffer.append (" <OPTION VALUE='").append(Helper.htmlEncode(values[i]))
            	.append (preselectedValues.containsKey(values[i]) ? "' SELECTED> ": "'> ")
				.append (Helper.htmlEncode(labels[i], true)).append ('\n');
		}
		if (custom == null || !"true".equals(custom.getProperty ("strictRange")))
		{
			Enumeration en = preselectedValues.keys();
			while (en.hasMoreElements())
			{
	            String key = (String) en.nextElement();
	            if (!preselectedValues.getProperty(key).equals("ok") && key.length() > 0 && (!"".equals(key)))
	                buffer.append (" <OPTION VALUE='").append(Helper.htmlEncode(key)).append ("' SELECTED> ").append(Helper.htmlEncode(key, true)).append ('\n'); 
			}
		}
		buffer.append ("</SELECT>\n<script language=javascript>registerInput(\"" + fieldName +"\", \"selectQE\");</script>\n");
		return buffer;
	}

	public static String inputTextEdit(String prefix, String val, String fSize, String mSize, boolean scriptOnlyInit)
    {
		return scriptOnlyInit
       ? "f.qe_" + prefix + ".value='" + jsConvert(val) + "';\n"
       : "<INPUT TYPE=TEXT"
           + " id='qe_"+prefix+"' NAME='qe_" + prefix + "' VALUE='" + Helper.htmlEncode (val) + "'"
           + " SIZE='"+fSize+"' MAXLENGTH='"+mSize+"'>"
   	    +"<script language=javascript>registerInput(\"" + prefix + "\", \"simpleQE\");</script>\n";    
    }


	/**
	 * When selected is given, val is checked only if it is one of values; otherwise selected is
	 * used instead. When selected is null, val is used as is, and no button is checked if val is
	 * not among values. Each button gets the id qe_<prefix>_R<index>.
	 */
	public static String inputRadio(String prefix, String val, String[] values, String[] labels, String selected)
	{
		StringBuffer buffer = new StringBuffer();
		String html = 	"<INPUT TYPE=RADIO NAME=\"qe_" +prefix+ "\" VALUE=\"";

		/*
		 * if selected is passed, val is checked when it is one of the valid values,
		 * otherwise selected is checked
		 */
		if (selected != null)
		{
			String orgSelected = null;
			//at first try to check if val is one of the valid values
			for (int i = 0; i < values.length; i++)
			{
				String value = values[i];
				if (value.equals(val))
				{
					orgSelected = value;
					break;
				}
			}

			if (orgSelected == null)
				orgSelected = selected;
			selected = orgSelected;
		}
		else
		{
			//when this field is used in non-search situation; undefined state is not allowed
			selected = val;
		}
		for (int i = 0; i < values.length; i++)
		{
			String value = values[i];
			buffer.append (html+ value + "\""+(value.equals(selected) ? " CHECKED ":"")
				+ " id=\"qe_" +prefix+ "_R"+ i+"\">"
					+ labels[i] + "&nbsp;\n");
	    }
		//additional info for the javascriptdecoder
		buffer.append ("<SCRIPT language=\"JavaScript\">registerInput('" + prefix + "', 'radioQE');"
						+ "</SCRIPT>\n");
        buffer.append("\n");
		return buffer.toString();
	}
    
	
	/**
	 * Creates the AND-combined filter clause for the given colid/filter pairs.
	 * 
	 * @param prop colid to filter text
	 * @param dicomSpace table holding the field definitions
	 * @return SQL clause
	 */
	public static String createFilterClause(Properties prop,String dicomSpace)
	{
	    String retv = "";
	    try 
	    {
			Enumeration propE = prop.propertyNames();
			while (propE.hasMoreElements())
			{
			    String theColid       = (String) propE.nextElement();
			    String userFilterText = prop.getProperty(theColid);
			    try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(
			            "select DBNAME,VR from "+dicomSpace+" WHERE "+
			            "COLID=? ORDER BY ID")) {
			    stmt.setString(1, theColid);
			    ResultSet RES = stmt.executeQuery();

                String theFieldNames = ""; 
                String theVrs        = "";
                
                while (RES.next())
                {
                    theFieldNames = theFieldNames +"," + RES.getString("DBNAME");
			        theVrs        = theVrs        +"_" + RES.getString("VR");
                }
			    RES.close();
			    
	            String theDbName;
                // A colid with no rows leaves the name list empty. The resulting index error is
                // rethrown as a RuntimeException that names the colid.
                try { theDbName               = theFieldNames.substring(1); }
                catch (Throwable t) { throw new RuntimeException("colid " +
                        theColid + " caused:\n"+Helper.toString(t)); }
                
			    IMType            aType         = getTypeFor(theColid, theVrs.substring(1));
			    retv += aType.filterSQLClauseAND(theDbName, userFilterText);		    		   
			    }
			}
		} catch (SQLException e) { throw new RuntimeException(Helper.toString(e)); }

		
	    
		return retv;
	}
	
	/**
	 * OR-combines one filter set per element. The first five characters of each set's clause are
	 * dropped, which assumes the clause starts with a connector like " AND ". Two sets become "
	 * AND ((a) OR (b))". Sets yielding five characters or fewer are skipped, and if no set is
	 * usable the result is "".
	 */
	public static String createFilterClause(Properties[] props, String dicomSpace)
	{
		StringBuffer retv = new StringBuffer();
		for(int i=0; i<props.length; ++i)
		{
			String sql = createFilterClause(props[i], dicomSpace);
			if(sql!=null && sql.length()>5)
			{
				sql=sql.substring(5);
				if(retv.length()>0)
					retv.append(" OR ");
				else
					retv.append(" AND (");
				retv.append("("+sql+")");
			}
		}
		if(retv.length()>0)
			retv.append(")");
		return retv.toString();
	}
	
	/**
	 * create filter clauses via the SQLFilter, combine them with AND and return them as SQLClause.
	 * 
	 * @param prop
	 * @param filter
	 */
	public static String createFilterClause(Properties prop, SQLFilter filter)
	{
	    StringBuffer retv = new StringBuffer ("");
	    try 
	    {
			Enumeration propE = prop.propertyNames();
			while (propE.hasMoreElements())
			{
			    String theColid       = (String) propE.nextElement();
			    String userFilterText = prop.getProperty(theColid);
			    String str = filter.getFilterAndClause(userFilterText, theColid);
			    retv.append (str);
			}
		} catch (Throwable e) { throw new RuntimeException(Helper.toString(e)); }

		
	    
		return retv.toString();
	}

    /**
     * Create Filter clause
     * 
     * @param filterPath file, which contains 'saved' filter
     * @return SQL clause
     */
	public final static String createFilterClause(String filterPath, FieldManager fm)
	{
	    IMBaseFieldManager imFieldMan = IMBaseFieldManager.DEFAULTFIELDMANAGER;
	    if (fm != null && fm instanceof IMBaseFieldManager) {
	    	imFieldMan = (IMBaseFieldManager) fm;
	    }

	    if (filterPath != null && new File(filterPath).exists())
	    {
	        StringBuffer retv  = new StringBuffer();
	        IMProperties pr    = new IMProperties();
	        pr.recRead (filterPath);
	        Enumeration propE  = pr.keys ();
	        while (propE.hasMoreElements())
	        {
	            String theProp = (String) propE.nextElement();
	            if (!theProp.startsWith("qf_"))
	                continue;
	            String aValue  = pr.getProperty(theProp);
	            String aColid  = theProp.substring(3);
                
	            String theDbName;
                theDbName = imFieldMan.getDbName(aColid);
                String theVr = imFieldMan.getVR(aColid);
	            
	            IMType iT = getTypeFor(aColid, theVr);
                retv.append( iT.filterSQLClauseAND (theDbName, aValue ));
	        }
	        return retv.toString();
	    }
	    return "";
	}
	
    /**
     * Create Filter clause, and the associated jointables
     * 
     * @param filterPath file, which contains 'saved' filter
     * @return SQL clause
     */
    public static String[] createFilterClauseWithTables(String filterPath) 
    {
        String result[] = new String[2];
        result[0] = result[1] = "";
        if (filterPath != null && new File(filterPath).exists())
        {
            StringBuffer whereClause = new StringBuffer();
            StringBuffer jtClause = new StringBuffer();  // join tables
            IMProperties pr = new IMProperties();
            pr.recRead (filterPath);
            Enumeration propE  = pr.keys ();
            while (propE.hasMoreElements())
            {
                String theProp = (String) propE.nextElement();
                if (!theProp.startsWith("qf_"))
                    continue;
                String aValue  = pr.getProperty(theProp);
                String aColid  = theProp.substring(3);

                String theDbName;
                theDbName = IMBaseFieldManager.staticGetDbName(aColid);
                String theVr = IMBaseFieldManager.staticGetVR(aColid);
                Iterator jtIter = IMBaseFieldManager.staticGetTableNames(aColid).iterator ();
                while (jtIter.hasNext())
                {
                    jtClause.append(";" + jtIter.next());
                }

                IMType iT = getTypeFor(aColid, theVr);
                whereClause.append(iT.filterSQLClauseAND (theDbName, aValue));
            }
            result[0] = whereClause.toString();
            result[1] = jtClause.toString();
        }
        return result;
    }

	/**
	 * Return directory for storing user's filter files,
	 * if an old-style filter directory is available which is not in the new scheme
	 * move it to the new location. 
	 * @param kind type of filter file, list or transfer lists
	 * @param theid user's id 
	 */
	public static String getFilterDirectoryName(int kind, String theid)
	{
		String retVal = GenericUserList.getListFolderName(kind,theid);
        try
        {
            File fU = new File(IMEnvBase.getEnv("FILTER_DATA")   +"/"+theid );
            File fN = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+theid+"/filters");
            
            if (!new File(IMEnvBase.getEnv("USERS_DATA")   +"/"+theid ).exists())
            {
                Helper.runCommand(new String[] { IMEnvBase.getEnv("TOOLS_HOME")+"/32kusers.sh","create", "-u", theid }, null);
            }
            if (!fN.exists())
            {
                if (fU.exists())
                    fU.renameTo(fN);
                else
                    fN.mkdir();
            }
        }
        catch (Throwable t)
        {
        }
		(new File(retVal)).mkdirs();
		return retVal;
    }

    /**
     * Returns one Properties per list. If the session variable IMListFileReadException is "true",
     * every read problem throws. Otherwise problems are logged and the list or component is
     * skipped, and an unreadable top file gives an empty array.
     */
    public static Properties[] getFilterProperties(String listFile)
    {
        boolean throwEx = false;
        final IMSession sess = IMSession.getSession();
        if (sess != null && sess.sessionVariables != null)
            throwEx = "true".equals( sess.sessionVariables.getProperty("IMListFileReadException"));

        final IMProperties topList = new IMProperties();
        boolean success = topList.recReadEx(listFile);
        
        if (!success) {
            Helper.ERRORLOG("List file '"+listFile+"' does not exist");
            if (throwEx)
                throw new IMListFileReadException("Reading list file failed");
            return new Properties[] {};
        }
        
        if (!topList.containsKey ("cCompoundLists")) {
            // simple list file (not a compound list)
            final Properties[] result = { getSingleFilterProperties(listFile) }; 
            return result;
        }
        
        // a compound list file
        final String rawstr = topList.getProperty("cCompoundLists");
        List<Properties> vp = new ArrayList<Properties>();

        // A compound list names its components in "cCompoundLists", one "<a>/<b>" per line, and
        // each is resolved through ListDescriptor.
        StringTokenizer stok = new StringTokenizer(rawstr,"\n");
        while (stok.hasMoreTokens()) {
            final String ul = stok.nextToken();
            final String[] pieces = ul.split("/");
    
            // An entry that does not split into exactly two pieces, for example one with a second
            // slash, is rejected.
            if (pieces.length != 2) {
                Helper.ERRORLOG("List file '"+listFile+"' refers to an invalid component list: '" + ul+"'");
                if (throwEx)
                    throw new IMListFileReadException("Reading list file failed");
                continue;
            }
            
            final File aList = new File(new ListDescriptor(0,pieces[0], pieces[1]).getFileName());
            if (!aList.exists()) {
                Helper.ERRORLOG("Compoent list '"+aList.getAbsolutePath()+"' referenced by '"+listFile+"' does not exist.");
                if (throwEx)
                    throw new IMListFileReadException("Reading list file failed");
                continue;
            }
            
            final Properties props = getSingleFilterProperties(aList.getAbsolutePath());
            vp.add(props);
        }
        
        return vp.toArray(new Properties[] {});
    }
    
	/**
	 * Retrieve list /filter file properties.
	 * Returns the filter values (qf_ entries, without the prefix) saved in the list file.
	 */
	public static Properties getSingleFilterProperties(String listFile)
	{
		Properties retValues = new Properties ();
		try
		{
		    
			IMProperties fileProperties = new IMProperties();
			if (!fileProperties.recReadEx(listFile))
				throw new IOException("Reading list file "+listFile+" failed.");
			
			Enumeration propE = fileProperties.propertyNames();
			while (propE.hasMoreElements())
			{
				String theProp = (String) propE.nextElement();
				if (theProp.startsWith("qf_"))
				{
					String theVal  = fileProperties.getProperty(theProp);
					theProp = theProp.substring(3);
					retValues.setProperty(theProp   ,theVal);  					 
				}
			}
		}
		catch (Throwable t)
		{
		    final IMSession sess = IMSession.getSession();
		    if (sess != null && sess.sessionVariables != null) {
		        final String throwEx = sess.sessionVariables.getProperty("IMListFileReadException");
                if ("true".equals(throwEx)) {
                    Helper.ERRORLOG("Reading list file "+listFile+" failed");
                    throw new IMListFileReadException("Reading list file failed", t);
                }
		    }		   
		}
		return retValues;
	}
 
	/********************************
	 * * DICOM Configuration-Files start here
	 ********************************/
    
	/** Saving configurations */
	public static void setFieldConfProperty(String field,String generic, String value)
	{
		IMProperties.setValueInFile(IMEnvBase.getEnv("CONF")+"/types/"+field+".cfg", generic, value);
		return;
	}

	/** Reading a value */
	public static String getFieldConfProperty(String field,String generic)
	{
		return getFieldConfProperty(field,generic,null);
	}
	/** Reading a value, with Default */
	public static String getFieldConfProperty(String field,String generic,String def)
	{
        final String conf  = IMEnvBase.getEnv("CONF");
        final String cnf  = IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/config";
        
        final String confFile  = conf + "/types/" + field +".cfg";
        final String confFileV = cnf  + "/" + field +".cfg"; 
    	return IMEnv.getConfigProperties(confFile,confFileV).getProperty (generic,def);
    }

	/**
	 * Creates the FldValue on first use, so record gains an entry for colid. The result is always
	 * OK.
	 */
	public FldResult setValue(Map<String, FldValue> record, String colid, String value)
	{
		FldValue fldv = record.get(colid);
		if (fldv == null) {
		    fldv = new FldValue(null);
			record.put(colid, fldv);
		}
		fldv.setValue(value);
		return new FldResult(RESULTCODE.OK,"OK");
	}

	public FldResult modifyValue(Map<String, FldValue> record, String colid, String value)
	{
		return setValue(record, colid, value);
	}

	/**
	 * colids whose value lists must not be customized
	 */
	private static final Set<String> VLCRESTRICTED = new HashSet<String>();
	static {
		VLCRESTRICTED.add("CHGD");
	}
	private final static String VALUELISTCUSTOMIZABLE = "isValueListCustomizable";

	/**
	 * Used for userlists to customize valueslists. 
	 * 
	 * @param colid
	 * @return true if the value list of the field may be customized
	 */
	public final static boolean isValueListCustomizable(String colid)
	{
		boolean retval = true;
		try {
			IMType t = IMType.getTypeForColid(colid);
			Class paramTypes[] = new Class [] { String.class };
			
			if (VLCRESTRICTED.contains(colid) ||
			     (t instanceof IMTypeDate) ||
			     (t instanceof IMTypeFlag) ||
			     (t instanceof IMTypeEnum 
			     		&&
			     !t.getClass().getMethod("displayText", paramTypes).
			     	              getDeclaringClass().equals(IMType.class))) 
			{
				retval =  false;
			}
			else
				retval =  true; 			             
		}
		catch (Exception e) {
			Helper.defaultCatch(e);
		}
		return "true".equals(IMType.getFieldConfProperty(colid, VALUELISTCUSTOMIZABLE, ""+retval));
	}
}
