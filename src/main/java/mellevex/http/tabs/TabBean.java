package mellevex.http.tabs;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMLicenseException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.LdapToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StyleToolbox;
import mellevex.jsputil.TabToolbox;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.servlet.jsp.JspWriter;

public class TabBean {

	public static final int LICENSE_HIS_RIS = 0x01;
	public static final int LICENSE_QR = 0x02;
	public static final int LICENSE_ARCHIVE = 0x04;
	public static final int LICENSE_CD = 0x08;
	public static final int LICENSE_DICOM_PRINT = 0x10;
	public static final int LICENSE_SCHEDULER = 0x20;
	/** True if pages to scanner are enabled */
	public static final int LICENSE_SCAN = 0x40;
	/** True if notification feature is disabled */
	public static final int LICENSE_NOTIFY = 0x80;
	/** True if prefetch features are disabled */
	public static final int LICENSE_PREFETCH = 0x100;
	/** True if report features are disabled */
	public static final int LICENSE_REPORT = 0x200;
	/** True if dictation features are disabled */
	public static final int LICENSE_DICTATION = 0x400;
	/**
	 * True if this server is not allowed to change product type
	 */
	public static final int LICENSE_CHANGE_PRODUCT_TYPE = 0x800;
	/** True if fax pages are enabled */
	public static final int LICENSE_FAX = 0x1000;
	/** True if radar pages are enabled */
	public static final int LICENSE_RADAR = 0x2000;
	/** These flags have "Disabled" meaning */
	private static final Set<Integer> REVERSE_FLAGS = new HashSet<Integer>();
	private final Vector<Tab> vTabs = new Vector<Tab>(); // vector of tabs
	private Vector<Subtab> vSubtabs = null; // vector of subtabs
	private Tab tab = null; // current tab
	private Subtab subtab = null; // current subtab
	private boolean bHasSelected = false; // true if selected tab or subtab was found in tab file
	private static boolean bUserLimitChecked = false;
	private static long lLicenseCheckTime = 0;
	private final static int nLicenseGrace = 5; // 5 days grace period before
	// suspending licensedness
	private final static int nLicenseReminder = -5; // start warning 5 days
	// before suspending
	private static int nLicenseDays = 0; // license expiration in days
	private static String strLicenseString = "over" + nLicenseGrace;
	private static int nUserCount = 0;
	private static int nDeviceCount = 0;
	private static int nStudyCount = 0;
	private static int nOrderCount = 0;
	private static int nFlags = -1;

	static {
		(REVERSE_FLAGS).add(new Integer(LICENSE_REPORT));
		(REVERSE_FLAGS).add(new Integer(LICENSE_NOTIFY));
		(REVERSE_FLAGS).add(new Integer(LICENSE_PREFETCH));
		(REVERSE_FLAGS).add(new Integer(LICENSE_DICTATION));
		(REVERSE_FLAGS).add(new Integer(LICENSE_CHANGE_PRODUCT_TYPE));
	}

	/** Pages that need a license, keyed by jsp path relative to the web app */
	private static Map<String, Integer> prLicensedPages;

	static {
		prLicensedPages = new HashMap<String, Integer>();
		prLicensedPages.put("cd/burncd.jsp", new Integer(LICENSE_CD));
		prLicensedPages.put("archive/index.jsp", new Integer(LICENSE_ARCHIVE));
		prLicensedPages.put("archive/rules.jsp", new Integer(LICENSE_ARCHIVE));
		prLicensedPages.put("qr/index.jsp", new Integer(LICENSE_QR));
		prLicensedPages.put("scheduler/orders.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/patients.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/devices.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/facilities.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/admin.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/insurers.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/procedures.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/referrers.jsp", new Integer(LICENSE_SCHEDULER));
		prLicensedPages.put("scheduler/ICD9.jsp", new Integer(LICENSE_SCHEDULER));
	}

	private static String SCHEME = "light";
	private static Properties COLORS;
	private static HashSet<String> m_nonDbOnlyPages;

	static {
		m_nonDbOnlyPages = new HashSet<String>();
		try {
			// The case pages are hidden only when there are several clusters. If that lookup
			// fails, it is only logged and the archive pages are still added.
			if (DotcomConfig.selfDevice().hasMultipleClusters()) {
				m_nonDbOnlyPages.add("/cases/edit.jsp?cOrder=true");
				m_nonDbOnlyPages.add("/cases/orders.jsp");
			}
		} catch (Exception e) {
			Helper.DEBUG(TabBean.class.getSimpleName(), Helper.throwable2String(e));
		}
		m_nonDbOnlyPages.add("/archive/rules.jsp");
		m_nonDbOnlyPages.add("/archive/dicomdir.jsp");

		// read color constants from def<##>.prp properties file
		// --------------------------------------------------
		COLORS = new Properties();
		try {
			// If the scheme file cannot be read, the four fixed colors below are used instead.
			FileInputStream cin = new FileInputStream(IMEnvBase.getEnv("MAIN_HOME") + "/def" + SCHEME + ".prp");
			COLORS.load(cin);
			cin.close();
		} catch (Throwable e) {
			COLORS.setProperty("BgColor", "#FFFFFF");
			COLORS.setProperty("SelTxtColor", "#FFFFFF");
			COLORS.setProperty("UnselTxtColor", "#000000");
			COLORS.setProperty("UnselBgColor", "#FFF4B3");
		}
	}

	// *****************************************************************************
	// DEBUG FACILITY
	// *****************************************************************************

	protected static final boolean DEBUG = true;

	protected static void DEBUG(String msg) {
		if (DEBUG) {
			m_logger.syslog(7, msg);
		}
	}

	protected static Syslog m_logger = new Syslog(TabBean.class.getSimpleName(), 0, IMEnvBase.getEnv("LOG_FACILITY"));

	private static final String[] IMAGEPOSTFIXES = new String[] { ".png", ".gif" };

	/**
	 * Returns the number of licensed devices
	 * 
	 * @return number of licensed devices
	 */
	public static int getDeviceCount() {
		return nDeviceCount;
	}

	public static boolean hasSchedulerLicense() {
		return (nFlags & LICENSE_SCHEDULER) != 0;
	}

	/** Determines if a feature is licensed. Does unreverse REVERSE_FLAGS. */
	public static boolean hasLicense(int nLicenseToCheck) {
		// For REVERSE_FLAGS a set bit means the feature is disabled. With nFlags -1,
		// hasLicense(LICENSE_REPORT) is therefore false.
		if (REVERSE_FLAGS.contains(new Integer(nLicenseToCheck))) {
			return (nFlags & nLicenseToCheck) == 0;
		}
		return (nFlags & nLicenseToCheck) != 0;
	}

	public static boolean isPageLicenseEnabled(String page) {
		if (page.startsWith("/"))
			page = page.substring(1); // read relative, from web app context paths
		// Keys have no leading slash. Pages not in the map need no license.
		return prLicensedPages.containsKey(page) ? hasLicense(prLicensedPages.get(page)) : true;
	}

	//
	// non-static methods
	//
	/**
	 * Iterates vTabs. Special vector access function. If vTabs is not empty it assigns the next tab to tab, removes it from vector and returns true, otherwise it returns false
	 * 
	 * @return false if there are no more tabs
	 */
	private boolean nextTab() {
		// Tabs are consumed as they are read, so a bean renders its tabs only once.
		if (vTabs.isEmpty())
			return false;
		else {
			tab = vTabs.firstElement();
			vTabs.removeElementAt(0);
			return true;
		}
	}

	/**
	 * @return tab title
	 * @see Tab#getTitle
	 */
	private String getTabTitle() {
		if (tab == null)
			return null;
		else
			return tab.getTitle();
	}

	/**
	 * @return tab link
	 * @see Tab#getLink
	 */
	private String getTabLink() {
		if (tab == null)
			return null;
		else
			return tab.getLink();
	}

	/**
	 * @return privilege needed to use tab
	 * @see Tab#getPriv
	 */
	private String getTabPriv() {
		if (tab == null)
			return null;
		else
			return tab.getPriv();
	}

	/**
	 * @return true if this tab is selected (page has link to this tab)
	 * @see Tab#isSelected
	 */
	private boolean isTabSelected() {
		if (tab == null)
			return false;
		else
			return tab.isSelected();
	}

	public int getFlags() {
		return nFlags;
	}

	/**
	 * Checks tab requirements against the user's rights and licenses. In tabPriv, "#license#" requires a license and "#!license#" prohibits it; all of these
	 * must hold. Any other character is a privilege character, optionally negated by a leading '!'; '*' matches any privilege unless rights is "X". If
	 * tabPriv contains privilege characters, at least one of them must be satisfied by rights.
	 * 
	 * @param tabPriv
	 *            The tab requirements. May be null.
	 * @param rights
	 *            The rights string of the user. May be null.
	 * @param licenses
	 *            The list of licenses of the user. @NotNull
	 * @return boolean
	 */
	public static boolean hasRight(String tabPriv, String rights, List<String> licenses) {
		boolean allowAll = "X".equals(rights);
		// A null rights string can open only tabs that have no requirements.
		if (rights == null) {
			// no rights given
			return tabPriv == null;
		} else if (tabPriv == null) {
			// no rights on tab needed
			return true;
		} else {
			boolean granted = false;
			boolean found = false;
			for (int i = 0; i < tabPriv.length(); i++) {
				if ('#' == tabPriv.charAt(i)) {
					// is a license requirement
					int idxEnd = tabPriv.indexOf('#', i + 1);
					if (idxEnd == -1) {
						// error
						throw new RuntimeException("TabRights parsing error: TabPriv=" + tabPriv);
					} else if ('!' == tabPriv.charAt(i + 1)) {
						// is a prohibited license
						if (-1 != licenses.indexOf("#" + tabPriv.substring(i + 2, idxEnd + 1))) {
							return false;
						}
					} else {
						// is a required license
						if (-1 == licenses.indexOf(tabPriv.substring(i, idxEnd + 1))) {
							return false;
						}
					}
					i = idxEnd;
				} else {
					// privilege character
					found = true;
					char cPriv = tabPriv.charAt(i);
					boolean isRequired = true;
					if (cPriv == '!') {
						isRequired = false;
						i++;
						cPriv = tabPriv.charAt(i);
					}
					// '*' counts as held by every user except one whose rights are exactly "X".
					boolean isSameRight = ((-1 != rights.indexOf(cPriv)) || ((!allowAll) && (cPriv == '*')));
					// A negated character ("!a") is satisfied when the rights lack it. One
					// satisfied privilege character is enough.
					if (isSameRight == isRequired) {
						granted = true;
					}
				}
			}
			// When the tab names only licenses, passing all the license checks is sufficient.
			return granted || !found;
		}
	}

	/**
	 * Special vector access function. If vSubtabs is not empty it inserts an empty subtab before the last subtab of the vector.
	 */
	private void putBackEmptySubtab() {
		if (vSubtabs.isEmpty()) {
			return;
		} else {
			// The empty subtab goes before the last entry, so the vector keeps its size while the
			// remaining subtabs move left.
			int next_subtab = vSubtabs.size() - 1;
			vSubtabs.insertElementAt(new Subtab("", "", null), next_subtab);
		}
	}

	/**
	 * Special vector access function. If vSubtabs is not empty it assigns the first subtab of the vector to subtab and removes it from the vector,
	 * otherwise it assigns an empty subtab
	 * 
	 * @return first subtab
	 */
	private Subtab takeFirstSubtab() {
		if (vSubtabs.isEmpty()) {
			subtab = new Subtab("", "", null);
		} else {
			Subtab firstSubtab = vSubtabs.firstElement();
			vSubtabs.removeElementAt(0);
			subtab = firstSubtab;
		}
		return subtab;
	}

	/**
	 * Reads the tab file and fills vTabs vector. Fields of a line are separated by ':'.
	 * 
	 * @param rights
	 *            User level
	 * @param licenses
	 *            The license list
	 * @param filename
	 *            Filename to read
	 * @param page
	 *            Link of the current page
	 * @throws IOException
	 *             IO error
	 */
	private void readTabFile(String rights, List<String> licenses, String filename, String page) throws IOException {
		try (FileInputStream fins = new FileInputStream(filename)) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(fins));
		StreamTokenizer stk_Tabs = new StreamTokenizer(reader);

		stk_Tabs.resetSyntax();
		stk_Tabs.wordChars('a', 'z');
		stk_Tabs.wordChars('A', 'Z');
		stk_Tabs.wordChars('0', '9');
		stk_Tabs.wordChars('.', '.');
		stk_Tabs.wordChars('/', '/');
		stk_Tabs.wordChars('_', '_');
		stk_Tabs.wordChars(' ', ' ');
		stk_Tabs.wordChars('&', '&');
		stk_Tabs.wordChars('*', '*');
		stk_Tabs.wordChars('#', '#');
		stk_Tabs.wordChars(';', ';');
		stk_Tabs.wordChars('=', '=');
		stk_Tabs.wordChars('?', '?');
		stk_Tabs.wordChars('%', '%');
		stk_Tabs.wordChars('!', '!');

		// After resetSyntax every unlisted character is returned as its own token. A newline comes
		// back as '\n', which equals TT_EOL. A space is a word character, so titles may contain
		// spaces.
		stk_Tabs.ordinaryChar(':');

		// The first line must hold exactly four tokens, such as "a:b" plus the newline.
		readGlobalParamLine(stk_Tabs);

		// There are always 8 tab entries. A tab with a title is followed by exactly 8 subtab
		// lines; a tab with an empty title consumes none.
		for (int i_tab = 0; i_tab < 8; i_tab++) {
			boolean hasLink = false;
			tab = readTabLine(stk_Tabs);
			boolean isOneSelected = false;
			for (int i_subtab = 0; !"".equals(tab.getTitle()) && i_subtab < 8; i_subtab++) {
				subtab = readSubtabLine(stk_Tabs);
				// The current page selects a subtab only by exact equality with its link.
				subtab.setSelected(page.equals(subtab.getLink()));
				isOneSelected |= subtab.isSelected();
				subtab.setLinkPer(); // need to decide what link to set after
				// substablist is compiled
				if (!hasLink && subtab.hasRight(rights, licenses)) {
					// this is the first subtab that grants permission, use it
					// as the first link
					tab.setLink(subtab.getLink());
					hasLink = true;
				}
				tab.addSubtab(subtab);
			}
			bHasSelected |= isOneSelected;
			tab.setSelected(isOneSelected);
			if (tab.isSelected()) {
				// If more than one tab is selected, the subtabs of the last one are shown.
				this.vSubtabs = tab.getSubtabs();
			}
			vTabs.addElement(tab);
		}
		}
		tab = null;
		subtab = null;

		// In case no match found from the current location
		if (!bHasSelected) {
			// With no selected subtab, the first tab's subtabs are shown.
			vSubtabs = (vTabs.firstElement()).getSubtabs();
		}

	}

	/**
	 * Skips the global parameter line (the first four tokens) of the tab file.
	 * 
	 * @param staToks
	 *            Line tokenizer
	 * @throws IOException
	 *             Input exception
	 */
	private void readGlobalParamLine(StreamTokenizer staToks) throws IOException {
		staToks.nextToken();
		staToks.nextToken();
		staToks.nextToken();
		staToks.nextToken();
	}

	/**
	 * Reads tab parameters from tab file line.
	 * 
	 * @param staToks
	 *            Line tokenizer
	 * @return tab object
	 * @throws IOException
	 *             Input exception
	 */
	private Tab readTabLine(StreamTokenizer staToks) throws IOException {
		String priv = "";
		String title = null;
		String link = null;

		// A tab line is "priv:title", ":title" or "priv:title:link". A leading ':' is not a word,
		// so priv stays "".
		if (StreamTokenizer.TT_WORD == staToks.nextToken()) {
			priv = staToks.sval;
			staToks.nextToken(); // delimeter
		}
		staToks.nextToken(); // title
		title = new String(staToks.sval);

		// is there possibly a link field?
		if (StreamTokenizer.TT_EOL != staToks.nextToken()) {
			// there is a link field. Consume it.
			staToks.nextToken(); // link
			link = staToks.sval;
			staToks.nextToken(); // end-of-line
		}

		return new Tab(priv, title, link);
	}

	/**
	 * Reads subtab parameters from tab file line.
	 * 
	 * @param staToks
	 *            Line tokenizer
	 * @return subtab object
	 * @throws IOException
	 *             Input exception
	 */
	private Subtab readSubtabLine(StreamTokenizer staToks) throws IOException {
		String priv = "";
		String title = null;
		String link = null;

		staToks.nextToken(); // title
		title = staToks.sval.trim();
		staToks.nextToken(); // end of line or delimeter

		// A subtab line is "title:", "title:priv" or "title:priv:link". The first ':' is required;
		// without it this read takes the next line.
		if (StreamTokenizer.TT_EOL == staToks.nextToken()) {
			// no priv field. end this subtab with an empty priv rights
			return new Subtab(title, priv, link);
		} else {
			// a separator indicates that a priv exists, so add it. consume the
			// priv field
			priv = staToks.sval;
		}

		if (StreamTokenizer.TT_EOL == staToks.nextToken()) {
			// no link field
		} else {
			// there is a link field. consume it
			staToks.nextToken(); // link
			link = staToks.sval;
			staToks.nextToken(); // end-of-line
		}
		return new Subtab(title, priv, link);
	}

	// **********************************************************************************
	//
	// Header and tab output for pages
	//
	// **********************************************************************************
	public static void writeIMHeader(IMSession s, String type) throws IOException, IMException {
		_writeHeader(s, type, true);
	}

	public void writeHeader(IMSession s, String type) throws IOException, IMException {
		writeHeader(s, type, false, true);
	}

	public void writeHeader(IMSession s, String type, boolean bExpired) throws IOException, IMException {
		writeHeader(s, type, bExpired, true);
	}

	public void writeHeader(IMSession s, String type, boolean bExpired, boolean bLightHeader) throws IOException, IMException {
		checkLicense(s, bExpired);
		_writeHeader(s, type, bLightHeader);
	}

	public static void writeStyleOnly(IMSession s) throws IOException {
		if (s.isStyleWritten)
			return;
		s.out.println(StyleToolbox.getStylePart(s, "tableStyles"));
		s.isStyleWritten = true;
	}

	public static String getImageURL(String filename) {
		String dataDir = IMEnvBase.getEnv("MAIN_DATA");
		String imgDir = IMEnvBase.getEnv("MAIN_HOME") + "/img";

		// Files in MAIN_DATA take precedence. Next comes the edition banner for MessageCenter
		// images without a company prefix, then MAIN_HOME/img with the company type prefix. "" is
		// returned when none exists.
		for (String ext : IMAGEPOSTFIXES) {
			if (new File(dataDir + "/" + filename + ext).exists())
				return "/main/data/" + filename + ext;
		}

		// load default images
		if (filename.startsWith("MessageCenter") && IMEnv.getCompPrefix().length() == 0)
			return "/main/img/EditionBanner." + DicomSrvToolbox.getShortProductType() + ".png";

		for (String ext : IMAGEPOSTFIXES) {
			if (new File(imgDir + "/" + filename + IMEnv.getCompTypePrefix() + ext).exists())
				return "/main/img/" + filename + IMEnv.getCompTypePrefix() + ext;
		}
		return "";
	}

	private static void _writeHeader(IMSession s, String type, boolean bLightHeader) throws IOException {
		String sValign = "";

		JspWriter um_out = s.out;

		if (bLightHeader) {
			writeStyleOnly(s);
		} else {
			sValign = " valign=\"center\"";
		}

		// Style output comes before this return, so print-friendly pages still get their styles.
		if ("true".equals(s.request.getParameter("cPrintFriendly"))) {
			// no header for print!
			return;
		}

		// ----------------------
		// print header
		// ----------------------

		um_out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\"><TR>");

		um_out.print("<TD align=\"left\"" + sValign + ">");
		um_out.print("<img src=\"" + getImageURL("logo" + type) + "\">");
		um_out.println("</TD>");

		um_out.print("<TD align=\"right\"" + sValign + ">");
		um_out.print("<img src=\"" + getImageURL("MessageCenter" + type) + "\" width=\"500\" height=\"50\">");
		um_out.println("</TD>");

		um_out.print("<TD width=\"69\" align=\"right\"" + sValign + ">");
		um_out.print("<img src=\"" + getImageURL(type + "Logo") + "\" width=\"60\" height=\"60\">");
		um_out.println("</TD>");

		um_out.println("</TR></TABLE><BR>");
	}

	public static String array2String(Object[] so_array) {
		String sS = "";
		if (so_array == null)
			return "null";
		sS = "length=" + so_array.length + "\n";

		for (int i = 0; i < so_array.length; i++) {
			sS = sS + so_array[i] + "<br>\n";
		}
		return sS;
	}

	/**
	 * Checks if archive servers or enterprise archives are set up
	 * 
	 * @return true if archive servers or enterprise archives are set up.
	 *         If DotcomConfig is null returns false.
	 */
	public static boolean hasArchive() {
		DotcomConfig cfg = DotcomConfig.getConfig();
		if (cfg == null) {
			// No DotcomConfig instance
			return false;
		}
		if (!cfg.getArchiveServers().isEmpty()) {
			return true;
		} else {
			return !cfg.getEnterpriseArchives(false).isEmpty();
		}
	}

	/**
	 * Checks if a device knows about a license
	 * 
	 * @param s			JSP session reference
	 * @param strLicense	License to check
	 * @return		true if the device has given license
	 * @throws IMException	If trouble happens
	 * @throws IOException	If trouble happens
	 * @throws SQLException	If trouble happens
	 */
	public boolean hasLicense(IMSession s, String strLicense) throws IMException, IOException, SQLException {
		if (strLicense == null || strLicense.length() == 0) {
			return true; // no license necessary
		}
		checkLicense(s, false);
		int nFlags = Integer.parseInt(s.sessionVariables.getProperty("CTFlags"));
		// A CTFlags value of -1 (all bits, from formats below 0) makes this loop run zero times,
		// so only license "0" can match. hasLicense(int) treats -1 as every bit set.
		for (int i = 1; i <= nFlags; i *= 2) {
			if ((nFlags & i) != 0 && strLicense.equals(i + "")) {
				// The archive license also needs an archive server or an enterprise archive to be
				// configured.
				return i != LICENSE_ARCHIVE || hasArchive();
			}
		}
		if (!LdapToolbox.isLdap(s.regID) && strLicense.equals("0")) {
			return true; // not ldap users license 0
		}
		return false;
	}

	/**
	 * Gets the list of licenses of the session as "#flag#" strings. Parent sessions use the parent license list if there is one; non-LDAP users also
	 * get "#0#".
	 * 
	 * @param s	The JSP session object. @NotNull
	 * @return A list of license strings for a user.
	 * @throws IMException
	 * @throws SQLException 
	 */
	public static List<String> getLicenseList(IMSession s) throws IMException, SQLException {
		checkLicense(s, false);

		boolean parent = s.isParentSession;
		if (parent) {
			// A parent session gets the parent list unchanged, without "#0#" added.
			List<String> licenses = IMSession.getParentLicenseList();
			if (licenses != null)
				return licenses;
		}

		int flags = Integer.parseInt(s.sessionVariables.getProperty("CTFlags"));
		List<String> license = new ArrayList<String>();
		for (int i = 1; i <= flags; i *= 2) {
			// An archive flag is listed only when an archive is configured.
			if ((i & flags) > 0 && (i != LICENSE_ARCHIVE || hasArchive())) {
				license.add("#" + i + "#");
			}
		}

		if (!LdapToolbox.isLdap(s.regID)) {
			license.add("#0#");
		}
		return license;

	}

	// Tab start
	public void makeTabs(IMSession s, String file, String type) throws IOException, IMException, SQLException {
		String referringHost = RedirectToolbox.getReferringHost(s);

		// A "Database" ProcessMode hides the pages in m_nonDbOnlyPages. Parent sessions take this
		// setting from the parent instead.
		boolean DBONLY = "Database".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode"));
		if (s.isParentSession)
			DBONLY = DotcomConfig.isParentDbOnly();

		List<String> license = getLicenseList(s);

		writeStyleOnly(s);

		// The user limit is checked only once per JVM, because bUserLimitChecked is static and is
		// set even when the check fails.
		if (!bUserLimitChecked) {
			checkUserLicense(s);
		}

		int flags = 0;
		// Both the page argument and the request URI (without its leading slash) are looked up.
		// Every bit they name must be set in the static nFlags.
		if (prLicensedPages.containsKey(file)) {
			flags = prLicensedPages.get(file).intValue();
		}

		String uri = s.request.getRequestURI().substring(1);
		if (prLicensedPages.containsKey(uri)) {
			flags |= prLicensedPages.get(uri).intValue();
		}

		if ((nFlags & flags) != flags) {
			throw new IMGeneralException("This component is not licensed", "index.jsp", "No license", "/index.jsp");
		}

		JspWriter um_out = s.out;

		String mainHome = IMEnvBase.getEnv("MAIN_HOME");
		String mainData = IMEnvBase.getEnv("MAIN_DATA");

		writeHeader(s, type);

		if ("true".equals(s.request.getParameter("cPrintFriendly"))) {
			return;
		}

		s.sessionVariables.setProperty("usetabs", "true");

		um_out.println("<TABLE width=\"100%\" cellpadding=0 cellspacing=0 border=0 id=\"IMTabs\"><TR>");

		int i_tab = 1;

		try {

			// read tab file tabs##.txt from MAIN_DATA or MAIN_HOME
			// ----------------------------------------------
			File tabFile = new File(mainData + "/tabs" + IMEnv.getCompTypePrefix() + ".txt");
			if (!tabFile.exists())
				tabFile = new File(mainData + "/tabs.txt");
			if (!tabFile.exists())
				tabFile = new File(mainHome + "/tabs" + IMEnv.getCompTypePrefix() + ".txt");

			if (tabFile.exists()) {
				readTabFile(s.regRights, license, tabFile.getAbsolutePath(), file);
			} else {
				readTabFile(s.regRights, license, mainHome + "/tabs.txt", file);
			}

		} catch (Exception e) {
			um_out.print("<span class=FontErrorLight>!!! Tab Exception(s): <br>Message:");
			um_out.println(e.getMessage() + "<br></span>");
		}

		while (nextTab()) {
			boolean b_emptytab = getTabTitle().equals("");
			boolean b_tabnopermission = !hasRight(getTabPriv(), s.regRights, license);
			boolean b_tabnopermissionDBONLY = DBONLY && m_nonDbOnlyPages.contains(getTabLink());
			// A selected tab the user may not open throws instead of being skipped, so the page
			// itself is refused.
			if (isTabSelected() && b_tabnopermission) {
				throw new IMGeneralException(LocalizedMessage.getSimpleMessage("NO_PERMISSION_TO_THIS_PAGE"), "index.jsp", LocalizedMessage.getSimpleMessage("NO_RIGHTS"), "/index.jsp");
			}
			if (isTabSelected() && b_tabnopermissionDBONLY) {
				throw new IMGeneralException("This feature is not available on reference servers.", "index.jsp", "Feature is disbaled on reference server", "/index.jsp");
			}
			if (b_emptytab || b_tabnopermission || b_tabnopermissionDBONLY) {
				// don't add
				continue;
			}
			String sTabTitle = getTabTitle();
			try {
				sTabTitle = LocalizedMessage.getSimpleMessage("tab" + sTabTitle.replace(" ", ""));
			} catch (Throwable t) {
				// we might not find the title but that's okay
			}

			// -----------------------------------------
			if (isTabSelected()) {
				um_out.print("<TD class=Tab>");
				um_out.print("<table cellspacing=0 cellpadding=0 class=FieldBlock><tr>\n");
				um_out.print(" <TD class=TabSelLeftTop></TD>");
				um_out.print("<TD class=TabSelCenterTop></TD>");
				um_out.print("<TD class=TabSelRightTop></TD>\n");
				um_out.print("</TR><TR>\n");
				um_out.print(" <TD class=TabSelLeftMid></TD>");
				um_out.print("<TD class=TabSelCenterMid>" + sTabTitle + "</TD>");
				um_out.print("<TD class=TabSelRightMid></TD>\n");
				um_out.print("</TR><TR>\n");
				um_out.print(" <TD class=TabSelLeftBot></TD>");
				um_out.print("<TD class=TabSelCenterMid></TD>");
				um_out.print("<TD class=TabSelRightBot></TD>\n");
				um_out.print("</TR></table></td>\n");
			} else {
				um_out.print("<TD class=Tab><A class=NonSel href=\"" + referringHost + getTabLink() + "\">");
				um_out.println(sTabTitle + "</A></TD>");
			}
			i_tab++;
		}

		// i_tab starts at 1, so after n visible tabs 8-n padding cells keep the row 8 columns
		// wide.
		for (; i_tab <= 8; i_tab++) {
			um_out.print("<TD class=Tab>");
			um_out.println("&nbsp;</TD>");
		}

		um_out.println("</TR>" + "<TR>");

		for (int i_subtab = 0; i_subtab < 8; i_subtab++) {
			do {
				takeFirstSubtab();
				boolean b_subtabnopermission = !subtab.hasRight(s.regRights, license);
				boolean b_subtabnopermissionDBONLY = DBONLY && m_nonDbOnlyPages.contains(subtab.getLink());
				if (subtab.isSelected()) {
					// if selected but we shouldn't be able to see the tab,
					// let's throw an exception
					if (b_subtabnopermission)
						throw new IMGeneralException(LocalizedMessage.getSimpleMessage("NO_PERMISSION_TO_THIS_PAGE"), "index.jsp", LocalizedMessage.getSimpleMessage("NO_RIGHTS"), "/index.jsp");
					if (b_subtabnopermissionDBONLY)
						throw new IMGeneralException("This feature is not available on reference servers.", "index.jsp", "Feature is disbaled on reference server", "/index.jsp");
					break;
				}

				// A subtab the user may not see is replaced by a blank one that is pushed toward
				// the end, and the next entry is taken. A selected subtab without permission
				// throws instead of being hidden.
				if (b_subtabnopermission || b_subtabnopermissionDBONLY) {
					putBackEmptySubtab();
				} else {
					break;
				}
			} while (true);
			um_out.print("<TD class=SubTab>");

			// Dots mark word breaks. "Edit.Orders" displays as "Edit Orders" and is looked up as
			// "tabEditOrders". If the lookup fails, the dotted form is shown with spaces.
			String sSubtabText = subtab.getTitle().replace(" ", "").replace(".", " ");

			try {
				sSubtabText = LocalizedMessage.getSimpleMessage("tab" + sSubtabText.replace(" ", ""));
			} catch (Throwable t) {
				// we might not find the title but that's okay
			}

			// Blank subtabs leave the cell empty before their link is read.
			if (sSubtabText.length() == 0) {
				um_out.print("&nbsp;");
			} else if (subtab.isSelected()) {
				um_out.print("<A class=Sel href=\"" + referringHost + subtab.getLink() + "\">" + sSubtabText + "</A>");
			} else {
				String sLink = subtab.getLink();
				// A '*' as the second character marks a help link. The rest after two characters
				// becomes the popup path, and a session without regID gets a blank cell.
				if (sLink.charAt(1) == '*') {
					// ID-sensitive help.
					if (s.regID == null) {
						um_out.println("&nbsp;</TD>");
						continue;
					}
					sLink = "javascript:IMpopupHelp('" + referringHost + "/" + sLink.substring(2) + "' , 'IM_Help');";
				} else {
					sLink = referringHost + sLink;
				}
				um_out.print("<A class=NonSel href=\"" + sLink + "\">" + sSubtabText + "</A>");
			}

			um_out.println("</TD>");
		}

		um_out.println("</TR>" + "</TABLE>");
		
		String[] strMessages = IMMessage.listMessageFiles();
		IMMessage msg = new IMMessage();
		boolean wroteMsg = false;
		for (int i = 0; i < strMessages.length; i++) {
			// The last four characters of each file name, e.g. a dot and a three-letter extension,
			// are dropped to get the message name.
			msg.load(strMessages[i].substring(0, strMessages[i].length() - 4));
			if (msg.shouldShow(s.regID, s.regGroup)) {
				um_out.println(msg.getMessageHTML(s));
				wroteMsg = true;
			}
		}
		
		if (wroteMsg) {
			// Since some messages were written, write Javascript helper functions.
			TabToolbox.writeIMpopup(um_out);
		}

		// registration notice for users with '@' rights on an unregistered server
		if ((s != null) && (s.regRights != null) && (s.regRights.indexOf("@") > -1) && !DicomSrvToolbox.isServerRegistered()) {
			um_out.println(IMMessage.getPlainMessageHTML("<h1><font color=red><center>" + LocalizedMessage.getSimpleMessage("IMADMIN_SRVINFO_NOTREGISTERED") + "<br>"
					+ LocalizedMessage.getSimpleMessage("REGISTRATION_ASK") + "</center></font></h1>"));
		}
	}

	private static int toUnsigned(byte b) {
		// Maps a signed byte to 0..255, e.g. -1 becomes 255.
		return b < 0 ? (256 + b) : (int) b;
	}

	public static synchronized void checkLicense(IMSession imsess, boolean bEditContext) throws IMException {
		// if not expired, no need to check (otherwise, check)
		long lNow = System.currentTimeMillis();

		// The cached result is reused only within the hour, outside edit context, and only after a
		// check that ended in "ok". The warning and grace states are checked again on every call.
		// strLicenseString starts as "over5", so the first call always runs the full check.
		if (lNow < lLicenseCheckTime && bEditContext == false && strLicenseString.startsWith("ok")) {
			if (imsess != null) {
				imsess.sessionVariables.setProperty("CT", strLicenseString);
				imsess.sessionVariables.setProperty("CTUserCount", String.valueOf(nUserCount));
				imsess.sessionVariables.setProperty("CTDeviceCount", String.valueOf(nDeviceCount));
				imsess.sessionVariables.setProperty("CTFlags", String.valueOf(nFlags));
				imsess.sessionVariables.setProperty("CTStudyCount", String.valueOf(nStudyCount));
				imsess.sessionVariables.setProperty("CTOrderCount", String.valueOf(nOrderCount));
			}
			return;
		}
		lLicenseCheckTime = lNow + 1000 * 60 * 60; // check once an hour

		try {
			// check for future studies...
			boolean bFutureStudyExist = false;
			// We are going to sample 10% of the studies within the last month.
			if (IMEnv.getDB() != null) {
				int nMinRecsToFind = 10;
				GregorianCalendar g = new GregorianCalendar();
				g.add(GregorianCalendar.MONTH, -1);
				String strCurrentDate = Helper.calcDayStr(g);
				// Figure out how many studies in the last month; must use index.
				String sStatement = "select count(*) from Dcstudy use index (xxDATETIME) where MAINST>=0 and THEDATE > '" + strCurrentDate + "'";
				Helper.DEBUG("volume query:" + sStatement);
				ResultSet monthOfRows = IMEnv.getDB().prepareStatement(sStatement).executeQuery();
				while (monthOfRows.next()) {
					int thisRecs = monthOfRows.getInt(1);
					thisRecs = thisRecs / 10; // want to check 10 percent of the days
					if (thisRecs > nMinRecsToFind)
						nMinRecsToFind = thisRecs;
				}
				// check a sorted index
				sStatement = "select THEDATE from Dcstudy force index (xxDATETIME) where MAINST>=0 order by THEDATE desc limit " + nMinRecsToFind;
				Helper.DEBUG("future query:" + sStatement);
				ResultSet rtrPrefetch = IMEnv.getDB().prepareStatement(sStatement).executeQuery();
				String sMaxDate = "00000000";
				boolean bFoundAll = false;
				if (rtrPrefetch.next()) {
					bFoundAll = true;
					// This steps to the Nth newest date. A few stray future-dated studies
					// therefore do not count; at least N of them must lie in the future. With
					// fewer than N rows, sMaxDate stays "00000000" and nothing is flagged.
					for (int i = 1; i < nMinRecsToFind; i++) {
						if (!rtrPrefetch.next()) {
							bFoundAll = false;
							break;
						}
					}
					// there were enough studies in the database to
					// determine the appropriate day check
					if (bFoundAll) {
						sMaxDate = rtrPrefetch.getString(1);
					}
				}
				Helper.DEBUG("newestDate:" + sMaxDate);
				if (sMaxDate == null)
					sMaxDate = "00000000";
				// 1000L keeps the product in long arithmetic, because 30 days in milliseconds
				// (2,592,000,000) exceeds the int range.
				long lOneMonthFromNow = lNow + (1000L * 60 * 60 * 24 * 30);
				// The dates are compared as strings, so both sides must use the same fixed-width,
				// most-significant-first format.
				bFutureStudyExist = (sMaxDate.compareTo(Helper.longToDate(lOneMonthFromNow)) > 0);
				if (bFutureStudyExist) {
					Helper.DEBUG("hasfuturestudy!");
				}
			}
			byte[] bbCode = new byte[64];
			byte[] bbRead = new byte[86];
			byte[] nIP = new byte[4];
			byte[] nTime = new byte[4];
			int nRead = 0;
			int nOctet = 0;

			FileInputStream fiCert = new FileInputStream(IMEnvBase.getEnv("CONF") + "/.ct");

			byte b[] = new byte[512];
			while (0 < (nRead = fiCert.read(b))) {
				for (int i = 0; i < nRead; i++) {
					byte k = b[i];
					// Characters outside the 64-character alphabet, such as line breaks, are
					// skipped, so the file may be wrapped. Exactly 86 alphabet characters must
					// remain.
					if (decode64[k] != -1) {
						bbRead[nOctet++] = (byte) decode64[k];
					}
				}
			}
			fiCert.close();
			if (nOctet != 86)
				throw new Throwable("Illegal Length");

			nOctet = 0;
			byte[] bb4 = new byte[4];
			// Each group of four 6-bit characters packs 24 bits, least significant first, into
			// three bytes. With the 86 characters required above, i runs 0..80, giving 21 groups
			// and 63 bytes. The remainder is always 2 characters, which yields the 64th byte.
			for (int i = 0; i + 4 < bbRead.length; i += 4) {
				bb4[0] = bbRead[i + 0];
				bb4[1] = bbRead[i + 1];
				bb4[2] = bbRead[i + 2];
				bb4[3] = bbRead[i + 3];
				bbCode[nOctet++] = (byte) ((bb4[0] & 0x3f) | ((bb4[1] & 0x03) << 6));
				bbCode[nOctet++] = (byte) (((bb4[1] & 0x3c) >> 2) | ((bb4[2] & 0x0f) << 4));
				bbCode[nOctet++] = (byte) (((bb4[2] & 0x30) >> 4) | ((bb4[3] & 0x3f) << 2));
			}
			int len1 = bbRead.length / 4 * 4;
			if (bbRead.length - len1 > 0)
				bb4[0] = bbRead[len1]; /* 1st character always exists */
			if (bbRead.length - len1 > 1) {
				bb4[1] = bbRead[len1 + 1];
				bbCode[nOctet++] = (byte) ((bb4[0] & 0x3f) | ((bb4[1] & 0x03) << 6));
			}
			// bbRead always holds 86 entries here, so the remainder is 2 and this branch is not
			// taken.
			if (bbRead.length - len1 > 2) {
				bb4[2] = bbRead[len1 + 2];
				bbCode[nOctet++] = (byte) (((bb4[1] & 0x3c) >> 2) | ((bb4[2] & 0x0f) << 4));
			}

			if (nOctet != 64)
				throw new Throwable("Illegal Certificate Length");

			BigInteger keyModulus = new BigInteger(modulus);
			BigInteger keyExponent = new BigInteger(exponent);

			// The Bouncy Castle provider "BC" must be registered. Otherwise getInstance throws,
			// and the check ends in the failure path below.
			Cipher cipher = Cipher.getInstance("RSA", "BC");

			KeyFactory fact = KeyFactory.getInstance("RSA", "BC");
			PrivateKey priKey = fact.generatePrivate(new RSAPrivateKeySpec(keyModulus, keyExponent));
			cipher.init(Cipher.DECRYPT_MODE, priKey);
			byte[] ptext = cipher.doFinal(bbCode);

			int nlen; // offset of the license data
			char c;
			byte licType; // license format version

			// Three marker characters at fixed positions of the decrypted block choose the layout.
			// They set nlen, the offset of the license data, and licType, the format version that
			// decides which fields below are present.
			if ((c = (char) ptext[23]) == 'p' && (c = (char) ptext[24]) == 'b' && (c = (char) ptext[25]) == 'o') {
				nlen = 11;
				licType = ptext[26];
			} else if ((c = (char) ptext[58]) == 'p' && (c = (char) ptext[59]) == 'b' && (c = (char) ptext[60]) == 'l') {
				nlen = 46;
				licType = -1;
			} else {
				nlen = 55;
				licType = -2;
			}

			// check ip
			nIP[0] = ptext[nlen + 0];
			nIP[1] = ptext[nlen + 1];
			nIP[2] = ptext[nlen + 2];
			nIP[3] = ptext[nlen + 3];

			// Each byte of the local address must match the license. A zero last byte in the
			// license matches any host on that network.
			byte[] addr = InetAddress.getLocalHost().getAddress();
			for (int i = 0; i < addr.length; i++) {
				// a zero last byte in the license accepts any last byte of the address
				if (addr[i] != nIP[i] && (i != 3 || nIP[i] != 0)) {
					throw new Throwable("IP Address doesn't match");
				}
			}

			nTime[0] = ptext[nlen + 4];
			nTime[1] = ptext[nlen + 5];
			nTime[2] = ptext[nlen + 6];
			nTime[3] = ptext[nlen + 7];

			long nConvert = 0;
			String strDays = "0";

			// The four expiry bytes are little-endian: nTime[3] is the most significant. For
			// example, bytes 0x00,0x01,0x00,0x00 give 256. The result is an unsigned 32-bit count
			// of seconds, compared below with currentTimeMillis()/1000, and it fits in the long
			// without sign problems.
			for (int i = 3; i >= 0; i--) {
				nConvert = (256 * nConvert) + toUnsigned(nTime[i]);
			}

			if (nConvert != 0) {
				long nNow = System.currentTimeMillis() / 1000;
				if (nNow > nConvert) {
					// Days past expiry, plus one. For example, 4.5 days past gives 4+1=5, which is
					// still inside the grace period. Exactly 5 full days past gives 6, which is
					// more than nLicenseGrace and fails.
					int k = (int) ((nNow - nConvert) / (86400) + 1);
					strDays = String.valueOf(k);
					if (k > nLicenseGrace)
						throw new Throwable("License Expired: " + k + "<BR>");
					nLicenseDays = k;
				} else {
					// Days remaining before expiry, plus one. They are stored as a negative
					// nLicenseDays, so 3 days left gives -4.
					int k = (int) ((nConvert - nNow) / (86400) + 1);
					strDays = "-" + String.valueOf(k);
					nLicenseDays = -k;
				}
			} else {
				// An expiry time of zero means the license never expires. Its state is reported as
				// "ok-0".
				strDays = "-0";
				nLicenseDays = 0;
			}

			// ----- user count computation
			nUserCount = 0;
			// The user count is stored little-endian from nlen+8. Versions -1, 0 and 1 use four
			// bytes. Versions 2 and up use two bytes (at most 65535). Version -2 leaves it 0.
			if (licType >= -1) {
				if (licType < 2) {
					nUserCount = toUnsigned(ptext[nlen + 11]);
					nUserCount = (nUserCount * 256) + toUnsigned(ptext[nlen + 10]);
				}
				nUserCount = (nUserCount * 256) + toUnsigned(ptext[nlen + 9]);
				nUserCount = (nUserCount * 256) + toUnsigned(ptext[nlen + 8]);
			}

			// ----- device count computation
			nDeviceCount = 0;
			// The device count is a single byte (0..255) and exists from version 1 on.
			if (licType >= 1) {
				nDeviceCount = toUnsigned(ptext[nlen + 19]);
			}

			// ----- flags computation
			nFlags = -1;
			// The flags are three little-endian bytes at nlen+16..18, so only bits up to 0x800000
			// can be set. For versions below 0, nFlags stays -1, all bits set: every ordinary
			// feature counts as licensed, and every REVERSE_FLAGS feature counts as disabled.
			if (licType >= 0) {
				nFlags = 0;
				nFlags = (nFlags * 256) + toUnsigned(ptext[nlen + 18]);
				nFlags = (nFlags * 256) + toUnsigned(ptext[nlen + 17]);
				nFlags = (nFlags * 256) + toUnsigned(ptext[nlen + 16]);
				if (licType < 1) {
					// license type 0 always gets dicom print
					nFlags |= LICENSE_DICOM_PRINT;
				}
			}

			// ----- study/patient count computation
			nStudyCount = 0;
			if (licType >= 3) {
				nStudyCount = toUnsigned(ptext[nlen + 23]);
				nStudyCount = (nStudyCount * 256) + toUnsigned(ptext[nlen + 22]);
				nStudyCount = (nStudyCount * 256) + toUnsigned(ptext[nlen + 21]);
				nStudyCount = (nStudyCount * 256) + toUnsigned(ptext[nlen + 20]);
			}

			// ----- order count computation
			nOrderCount = 0;
			if (licType >= 4) {
				nOrderCount = toUnsigned(ptext[nlen + 27]);
				nOrderCount = (nOrderCount * 256) + toUnsigned(ptext[nlen + 26]);
				nOrderCount = (nOrderCount * 256) + toUnsigned(ptext[nlen + 25]);
				nOrderCount = (nOrderCount * 256) + toUnsigned(ptext[nlen + 24]);
			}

			// A license with any expiry date fails when the database holds studies dated more than
			// a month ahead. A license without expiry skips this rule.
			if (nLicenseDays != 0 && bFutureStudyExist) {
				throw new Throwable("Illegal Time Tampering");
			}

			// The state prefix follows nLicenseDays. "ok" means no expiry or more than 5 days left
			// (below -5). "we" means -5 to -1. "gp" means 1 to nLicenseGrace days past expiry.
			// Larger values have already thrown at the expiry check.
			if ((nLicenseDays < nLicenseReminder) || (nLicenseDays == 0)) {
				strLicenseString = "ok" + strDays;
			} else {
				if (nLicenseDays < 0)
					strLicenseString = "we" + strDays;
				else if (nLicenseDays <= nLicenseGrace)
					strLicenseString = "gp" + strDays;
				else
					strLicenseString = "over" + String.valueOf(nLicenseDays);
			}

			if (imsess != null) {
				imsess.sessionVariables.setProperty("CT", strLicenseString);
				imsess.sessionVariables.setProperty("CTUserCount", String.valueOf(nUserCount));
				imsess.sessionVariables.setProperty("CTDeviceCount", String.valueOf(nDeviceCount));
				imsess.sessionVariables.setProperty("CTFlags", String.valueOf(nFlags));
				imsess.sessionVariables.setProperty("CTStudyCount", String.valueOf(nStudyCount));
				imsess.sessionVariables.setProperty("CTOrderCount", String.valueOf(nOrderCount));
			}
			return;
		} catch (Throwable t) {

			Helper.ERRORLOG("TabBean.checkLicense", Helper.throwable2String(t));
			String strMessage = t.toString();
			if (t instanceof FileNotFoundException && strMessage.indexOf(".ct") > 0) {
				strMessage = "FileNotFoundException: License file not found.";
			}

			// set all computers back to temp
			try {
				// Any failure moves sessions with SIGNSTAT Y, P or S to T. An SQL error here is
				// only logged, so the license exception is still thrown.
				java.sql.Statement tmpstmt = IMEnv.getDB().createStatement();
				tmpstmt.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET SIGNSTAT='T' WHERE SIGNSTAT IN('Y','P','S')");
			} catch (SQLException e) {
				Helper.defaultCatch(e);
			}

			// Resetting the check time means the next call does the full check again instead of
			// waiting an hour.
			lLicenseCheckTime = lNow; // check again on the next call
			throw new IMLicenseException(strMessage);
		}
	}

	private void checkUserLicense(IMSession theSession) throws IMException, IOException {
		checkLicense(theSession, false);
		int nMaxUsers = Integer.MAX_VALUE;
		int nUserCount = 0;
		String strUserCount = theSession.sessionVariables.getProperty("CTUserCount");

		try {
			nUserCount = Integer.parseInt(strUserCount);
			java.sql.Statement stmt = IMEnv.getDB().createStatement();
			ResultSet rtrUserCount = stmt.executeQuery("SELECT COUNT(*) FROM Access");
			rtrUserCount.next();
			nMaxUsers = Integer.parseInt(rtrUserCount.getString("COUNT(*)"));
		} catch (Throwable e) {
			nUserCount = 0;
		}
		// log if more users exist than the license allows
		if (nUserCount != 0 && nUserCount < nMaxUsers) {
			new Syslog("drwatson", 0, IMEnvBase.getEnv("LOG_FACILITY")).syslog(3, "User Limit Exceeded!");
			String strFile = IMEnvBase.getEnv("DRWATSON_ERROR_FILE");
			if (!new File(strFile).exists()) {
				Helper.writeTextFile(strFile, "User Limit Exceeded!\n");
			} else {
				FileOutputStream fileout = new FileOutputStream(strFile, true);
				fileout.write("User Limit Exceeded!\n".getBytes());
				fileout.close();
			}
		}
		bUserLimitChecked = true;
	}

	static final long secperday = 24 * 3600;

	/**
	 * RSA key modulus in binary format.
	 */
	static final byte[] modulus = { 0x00 }; // <LICENSE_KEY_MODULUS>

	/**
	 * RSA key exponent in binary format.
	 */
	static final byte[] exponent = { 0x01, 0x00, 0x01 };

	/**
	 * This is a custom 64-character alphabet (lowercase, digits, uppercase, '+', '-'). The
	 * position of a character is its 6-bit value.
	 */
	static final String strBase64 = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-";
	static final byte[] base64 = strBase64.getBytes();
	static final int[] decode64;

	static {
		// -1 marks bytes that are not in the alphabet.
		decode64 = new int[256];
		for (int i = 0; i < 256; i++) { // initialize
			decode64[i] = -1;
		}
		for (int i = 0; i < 64; i++) { // set up decode pairs
			decode64[base64[i]] = i;
		}
		try {
			// This block must stay after modulus, exponent and decode64, because static
			// initializers run in textual order and checkLicense reads them. Edit context bypasses
			// the cache. A failure is only logged, so the class still loads.
			TabBean.checkLicense(null, true);
		} catch (IMException e) {
			Helper.ERRORLOG("TabBean", Helper.toString(e));
		}
	}
}
