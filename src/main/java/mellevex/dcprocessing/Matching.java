/*
 * Looks up study-table STYIUID values that match a set of DICOM-derived properties. Each lookup
 * first tries fixed UID rules: a parent-UID (PSTYIUID) match and a swap between two UID prefixes.
 * It then falls back to field lists read from comma-separated config files, where each line names
 * columns that must all be present in the properties to form one AND group. checkConfig must run
 * before the field lists are used, and it reloads a file only when the file is newer than the last
 * load. getAlmostMatchingStudies writes queries and results into a debug buffer, which getDebug
 * returns and empties.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Matching contains the logic for matching of DICOM identifiers to database keys
 *
 */
public class Matching {

	/**
	 * Main config file; when null, m_queryFields stays null, so checkConfig returns false and
	 * every config-based lookup returns null.
	 */
	File m_configFile;
	long m_configFileTime;
	/**
	 * One array of column names per non-empty config line; null until loaded, or when the file has
	 * no lines or cannot be read.
	 */
	String[][] m_queryFields;
	
	File m_almostConfigFile;
	long m_almostConfigFileTime;
	/**
	 * Extra field lists, read only by getAlmostMatchingStudies and getDependingDBFields.
	 */
	String[][] m_almostQueryFields;
	
	/**
	 * Built once on first request and cached, so later config reloads do not change it.
	 */
	private Set<String> m_dependingDBFields;
	
	/**
	 * Accumulates text across calls until getDebug drains it.
	 */
	StringBuilder m_debug;
	
	/**
	 * The two prefixes differ only in their last character; getOrderForMwlUid and
	 * getMwlUidForOrder swap one for the other and keep the rest of the UID.
	 */
	static final String MWL_UID_PREFIX   = "1.2.826.0.1.3680043.2.93.3";
	static final String STUDY_UID_PREFIX = "1.2.826.0.1.3680043.2.93.2";

	/**
	 * Times start at zero and field lists at null, so the first checkConfig always parses any
	 * configured file.
	 */
	private void initMatching(String configFile, String almostFile) {
		m_configFile = null;
		m_configFileTime = 0;
		m_queryFields = null;
		
		m_almostConfigFile = null;
		m_almostConfigFileTime = 0;
		m_almostQueryFields = null;
		
		if (null != configFile) {
			m_configFile = new File(configFile);
		}
		if (null != almostFile) {
			m_almostConfigFile = new File(almostFile);
		}
		m_debug = new StringBuilder();	
	}
	
	public Matching(String configFile) {
		initMatching(configFile, null);
	}
	
	public Matching(String configFile, String almostFile) {
		initMatching(configFile, almostFile);
	}

	public Matching() {
		String env = mellevex.imsession.IMEnvBase.getEnv("CONF");
		initMatching(env + "/matching.cfg", env + "/matching2.cfg");
	}
	
	/**
	 * StringTokenizer skips empty tokens and does not trim, so "A,,B" gives [A,B], "A, B" gives
	 * [A," B"], and blank lines are dropped. An IOException discards everything read so far and
	 * yields null.
	 */
	private String[][] parseConfigFile(File configFile) {
		String[][] queryFields = null;
		try {
			BufferedReader bf = new BufferedReader (new FileReader(configFile));
			String line = null;
			String[] fields;
			Vector vect=new Vector ();
			while (null != (line = bf.readLine())) {
				StringTokenizer st = new StringTokenizer(line,",");
				int size = st.countTokens();
				if (size > 0) {
					int i = 0;
					fields = new String[size];
					while (st.hasMoreTokens()) {
						fields[i++] = st.nextToken();
					}
					vect.add(fields);
				}
			}
			bf.close();

			if (!vect.isEmpty()) {
				queryFields = (String[][]) vect.toArray(new String[0][]);
			}
		}
		catch (IOException e) {}
		
		return 	queryFields;
	}
	
	//recreate from configFile if necessary
	//MUST be called to intialize queryFields
	private boolean checkConfig() {
		// A configured file is reparsed unless it is already loaded and not newer. Example: loaded
		// at time 1000 and lastModified still 1000, so no reparse. A parse that produced null
		// leaves the list null, so the next call parses again.
		boolean changed = (m_configFile != null);
		
		if (m_queryFields != null && changed && m_configFile.lastModified() <= m_configFileTime) {
			changed = false;
		}
		
		if (changed) {
			m_queryFields = parseConfigFile(m_configFile);
			m_configFileTime = m_configFile.lastModified();
		}

		changed = (m_almostConfigFile != null);
		
		if (m_almostQueryFields != null && changed && m_almostConfigFile.lastModified() <= m_almostConfigFileTime) {
			changed = false;
		}
		
		if (changed) {
			m_almostQueryFields = parseConfigFile(m_almostConfigFile);
			m_almostConfigFileTime = m_almostConfigFile.lastModified();
		}
		
		// Only the main list decides success; the extra list may be null.
		return m_queryFields != null;
	}
	
	/**
	 * Returns the union of column names from both files, with duplicates removed, as an
	 * unmodifiable set.
	 */
	public Set<String> getDependingDBFields() {
		if (m_dependingDBFields == null) {
			checkConfig();
			Set<String> fields = new HashSet<String>();
			
			if (m_almostQueryFields != null) {
				for (String[] list : m_almostQueryFields) {
					fields.addAll(Arrays.asList(list));
				}
			}
			if (m_queryFields != null) {
				for (String[] list : m_queryFields) {
					fields.addAll(Arrays.asList(list));
				}				
			}
			m_dependingDBFields = Collections.unmodifiableSet(fields);
		}
		
		return m_dependingDBFields;
	}
	
	//bind the values of all complete field lists in the order used by createAndClause
	private void bindValues(PreparedStatement ps, Properties prop, String[][] queryFields) throws SQLException {
		// Skips exactly the groups that createQuery skips, so placeholder numbers stay aligned.
		// Example: groups [A,B],[C] with B unset binds only C, at index 1.
		int index = 1;
		for (String[] fields : queryFields) {
			if ("".equals(createAndClause(fields, prop))) {
				continue;
			}
			for (String field : fields) {
				ps.setString(index++, prop.getProperty(field));
			}
		}
	}
	
	//create an AND clause from list of fields and a list of values
	private String createAndClause(String[] fields, Properties prop) {
		// Yields " AND F1=? AND F2=?". Callers strip the five-character " AND " with substring(5)
		// or keep it. Any missing or empty value empties the whole result, not just that field.
		String result="";
		for (int j=0; j<fields.length; j++) {
			String val = prop.getProperty(fields[j]);
			if (val == null || "".equals(val)) {
				//all fields have to be set 
				result = "";
				break;					
			}
			result = result + " AND " + fields[j] + "=?" ;
		}
				
		return result;
	}
	
	//create query from query fields and a properties
	private String createQuery(Properties prop, String tablename, String[][] queryFields, boolean check) {
		// ORs together every complete group. Example: [A,B],[C] with all values set gives "(A=?
		// AND B=?) OR (C=?)" after the leading " OR " (four characters) is stripped. check chooses
		// MAINST>=0 rows when true and MAINST<0 rows when false. Returns null when no group is
		// complete.
		if (queryFields == null) {
			return null;
		}
		try {
			String result2="";
			for (int i=0; i<queryFields.length;i++) {
				String result1 = createAndClause(queryFields[i], prop);
				if (!"".equals(result1)) {
					result2 = result2 + " OR (" + result1.substring(5) + ")";
				}
			}
			if ("".equals(result2)) {
				return null;
			}
			
			String mainst = check?"MAINST>=0":"MAINST<0";
			String querystr="select STYIUID from " + tablename + 
			" where " + mainst + " AND (" + result2.substring(4) +
			") AND Dcstudy_D='no'";
			return querystr;
		}
		catch (Throwable e) {}
		return null;
	}

	//create query s.a. for a single list of fields, only existing studies
	private String createAlmostQuery(Properties prop, String tablename, String[] fields) {		
		// Keeps the leading " AND " so the group appends directly to the fixed MAINST>=0 and
		// Dcstudy_D conditions.
		if (fields == null) {
			return null;
		}
		try {
			String result1 = createAndClause(fields, prop);
			
			if ("".equals(result1)) {
				return null;
			}

			String querystr="select STYIUID from " + tablename + 
			" where MAINST>=0 AND Dcstudy_D='no' " + result1;
			return querystr;
		}
		catch (Throwable e) {}
		return null;
	}

	/**
	 * Finds MAINST<0 rows whose PSTYIUID equals the given UID with one trailing space appended;
	 * returns null rather than an empty array when none match.
	 */
	private String[] getOrdersForPStudyUid(String studyUid) throws SQLException {
		if (studyUid == null) {
			return null;
		}
		Vector result = new Vector();
		
		String querystr="select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + 
		" where PSTYIUID=? AND MAINST < 0 AND Dcstudy_D='no'";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(querystr)) {
			ps.setString(1, studyUid + " ");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString("STYIUID"));
			}
			rs.close();
		}
	
		if (!result.isEmpty()) {
			return (String[]) result.toArray(new String[0]);
		}

		return null;
	}
		
	/**
	 * True when at least one MAINST>=0 row has this STYIUID, bound with a trailing space.
	 */
	private boolean checkStudyUid(String studyUid) throws SQLException {
		if (studyUid == null) {
			return false;
		}
		
		boolean result = false;
		
		String querystr="select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + 
		" where STYIUID=? AND MAINST >= 0 AND Dcstudy_D='no'";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(querystr)) {
			ps.setString(1, studyUid + " ");
			ResultSet rs = ps.executeQuery();
			result = rs.next();
			rs.close();
		}
	
		return result;
	}

	/**
	 * Requires the MWL prefix followed by at least one more character. Example:
	 * MWL_UID_PREFIX+".7" becomes STUDY_UID_PREFIX+".7", which is returned only if a MAINST<0 row
	 * with that STYIUID exists.
	 */
	private String getOrderForMwlUid(String mwlUid) throws SQLException {
		if (mwlUid == null || !mwlUid.startsWith(MWL_UID_PREFIX) || mwlUid.length() <= MWL_UID_PREFIX.length()) {
			return null;
		}
		
		String studyUid = STUDY_UID_PREFIX + mwlUid.substring(MWL_UID_PREFIX.length());
		
		String querystr="select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + 
		" where STYIUID=? AND MAINST < 0 AND Dcstudy_D='no'";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(querystr)) {
			ps.setString(1, studyUid + " ");
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				studyUid = null;
			}
			rs.close();
		}
	
		return studyUid;
	}
	
	/**
	 * Reverse of getOrderForMwlUid: rewrites the study prefix to the MWL prefix and checks that
	 * UID against MAINST>=0 rows.
	 */
	private String getMwlUidForOrder(String studyUid) throws SQLException {
		if (studyUid == null || !studyUid.startsWith(STUDY_UID_PREFIX) || studyUid.length() <= STUDY_UID_PREFIX.length()) {
			return null;
		}
		
		String mwlUid = MWL_UID_PREFIX + studyUid.substring(STUDY_UID_PREFIX.length());
			
		String querystr="select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + 
		" where STYIUID=? AND MAINST >= 0 AND Dcstudy_D='no'";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(querystr)) {
			ps.setString(1, mwlUid + " ");
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				mwlUid = null;
			}
			rs.close();
		}
	
		return mwlUid;
	}
	
	public String[] getMatchingOrders(Properties prop, String tablename, Syslog log){
		//at first we try uid-prefix matching (not configurable)	
		try {
			String sStudyUid = prop.getProperty("STYIUID");

			// A PSTYIUID hit returns every matching row at once and skips prefix and config
			// matching.
			String[] orders = getOrdersForPStudyUid(sStudyUid);
			if (orders != null) {
				return orders;
			}
			
			String oStudyUid = getOrderForMwlUid(sStudyUid);
			if (oStudyUid != null) {
				log.syslog(6, "Order found for " + sStudyUid + " by prefix matching: " + oStudyUid);
				String[] resArray = new String[1];
				resArray[0] = oStudyUid;
				return resArray;
			}
		}
		catch (SQLException e){
			log.syslog(3, "SQLException in prefix matching: " + e.getMessage());
			return null;
	    }
		
		//maybe is not initialized
	    if (!checkConfig()) {
			log.syslog(3, "getMatchingOrders checkConfig failed");
	    	return null;
	    }
		
		Vector result = new Vector();
		
		// false selects MAINST<0 rows.
		String querystr = createQuery(prop, tablename, m_queryFields, false);
		log.syslog(7, "getMatchingOrders query:" + querystr);
			
		if (null == querystr) {
			return null;
		}
			
		PreparedStatement ps = null;
		try {
			ps = IMEnv.getDB().prepareStatement(querystr);
			bindValues(ps, prop, m_queryFields);
			ResultSet rs = ps.executeQuery();
	
			while (rs.next()) {
				result.add(rs.getString("STYIUID"));
				log.syslog(7, "getMatchingOrders result:" + rs.getString("STYIUID") + " [" + result.size() + "]");
			}
			rs.close();	
	
			//Since we require the order to be unique (no conflicts) we only check for three cases : empty, 1 studyuid and many
			if (!result.isEmpty()) {
				// One placeholder per first-query row; the rows are kept only if they share
				// exactly one distinct PSTYIUID. Several rows under one parent are returned
				// together, while zero or several parents clear the result.
				String instr = "";
				for (int i = 0; i < result.size(); i++) {
					instr = instr + ",?";
				}
				querystr = "select distinct PSTYIUID from " + IMEnvBase.getEnv("STUDYTBL") + 
				" where STYIUID IN (" + instr.substring(1) + ") AND Dcstudy_D='no'";
				// The first statement is closed before ps is reassigned; the finally block then
				// closes only the second.
				ps.close();
				ps = IMEnv.getDB().prepareStatement(querystr);
				for (int i = 0; i < result.size(); i++) {
					ps.setString(i + 1, (String) result.elementAt(i));
				}
				rs = ps.executeQuery(); 
				int count = 0;
				while (rs.next()) {
					count++;
				}
				rs.close();
	
				if (count != 1) {
					result.clear();
				}
			}
		}
		catch (SQLException e){
			// Any SQL failure, in either query, makes the method return null.
			log.syslog(3, "getMatchingOrders check exception:" + Helper.throwable2String(e));
			result.clear();
		}
		finally {
			try { if (ps != null) ps.close(); } catch (SQLException e) {}
		}
		
		log.syslog(6, "getMatchingOrders returns " + result.size() + " orders");
	
		if (!result.isEmpty()) {
			return (String[]) result.toArray(new String[0]);
		}
	
		return null;
	}

	/**
	 * All property sets must carry the same PSTYIUID, and a missing value counts as "". If that
	 * shared value names an existing MAINST>=0 row, it is returned. Otherwise prefix matching is
	 * tried, and then config matching, where every set must match exactly one row and all sets
	 * must match the same row.
	 */
	public String getMatchingStudy(Properties prop[], String tablename, Syslog log) {
		if (prop == null || prop.length == 0) {
			return null;
		}
		
		try {
			Set studyUids = new HashSet();
			for (int i = 0; i < prop.length; i++) {
				if (prop[i] == null) {
					return null;
				}
				// The default "" makes a set without PSTYIUID differ from one that has it, which
				// ends the method with null.
				studyUids.add(prop[i].getProperty("PSTYIUID", ""));
			}
			if (studyUids.size() == 1) {
				String studyUid = (String) studyUids.iterator().next();
				if (!"".equals(studyUid) && checkStudyUid(studyUid)) {
					log.syslog(6, "Proposed Study found for " + studyUid);
					return studyUid;
				}
			}
			else {
				return null;
			}
			
			// we check also prefix matching
			if (prop.length == 1) {
				String oStudyUid = prop[0].getProperty("STYIUID");
				String sStudyUid = getMwlUidForOrder(oStudyUid);
				if (sStudyUid != null) {
					log.syslog(6, "Study found for " + oStudyUid + " by prefix matching: " + sStudyUid);
					return sStudyUid;
				}
			 }
		}
		catch (SQLException e){
			log.syslog(3, "SQLException in prefix matching: " + e.getMessage());
			return null;
	    }
		
		if (!checkConfig()) {
			log.syslog(3, "getMatchingStudy checkConfig failed");
			return null;
		}
		
		Set result = new HashSet();
		
		for (int i = 0; i < prop.length; i++) {
		
			String querystr = createQuery(prop[i], tablename, m_queryFields, true);
			log.syslog(7, "getMatchingStudy query:" + querystr);
			
			// One property set with no complete group aborts the whole match.
			if (null == querystr) {
				return null;
			}
		
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement(querystr)) {
				bindValues(ps, prop[i], m_queryFields);
				ResultSet rs = ps.executeQuery();
				int count2 = 0;
		
				while (rs.next()) {
					result.add(rs.getString("STYIUID"));
					log.syslog(7, "getMatchingStudy result:" + rs.getString("STYIUID") + " [" + result.size() + "]");
					count2++;
				}
				rs.close();
				
				//each order has to match exactly one existing study
				if (count2 != 1) {
					return null;
				}
			}
			catch (SQLException e){
				log.syslog(3, "getMatchingStudy exception:" + Helper.throwable2String(e));
				return null;
			}
		}
		
		//We should have found the same study from all orders
		if (result.size() == 1) {
			String findUid = (String) result.iterator().next();
			log.syslog(6, "getMatchingStudy returns: " + findUid);
			return findUid;
		}
		
		log.syslog(6, "getMatchingStudy returns: null");
		
		return null;
	}

	/**
	 * Runs the query with no parameters bound.
	 */
	private void addQueryResultToVector(String querystr, Vector<String> orders) {
		addQueryResultToVector(querystr, null, null, orders);
	}
	
	/**
	 * Adds each non-null STYIUID once, in first-seen order, to the shared vector. Every fetched
	 * value, null included, and any SQLException are written to m_debug instead of being thrown.
	 */
	private void addQueryResultToVector(String querystr, Properties prop, String[] fields, Vector<String> orders) {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(querystr)) {
			if (fields != null) {
				// Wraps the single group so that bindValues numbers its placeholders exactly as
				// createAlmostQuery wrote them.
				bindValues(ps, prop, new String[][] {fields});
			}
			ResultSet rs = ps.executeQuery();
	
			while (rs.next()) {
				String entry = rs.getString("STYIUID");
				m_debug.append(entry + "\n");
				if (!(entry == null)) {
					if (!orders.contains(entry)) {
						orders.add(entry);
					}
				}
			}
	
			rs.close();
		}
		catch (SQLException e){
			m_debug.append(e.toString() + "\n");
		}	
	}
	
	/**
	 * Runs one query per complete group from both lists and returns the union. It returns null if
	 * the main list is unavailable, even when the extra list is loaded. A null query is still
	 * logged to m_debug as "null".
	 */
	public String[] getAlmostMatchingStudies(Properties prop, String tablename){
		if (!checkConfig()) {
			return null;
		}
		
		String[] resArray = null;
		Vector orders = new Vector();
	
		if (m_queryFields != null) {
			for (int i=0; i<m_queryFields.length;i++) {
				String querystr = createAlmostQuery(prop, tablename, m_queryFields[i]);
				m_debug.append(querystr + "\n");
				if (querystr != null) {
					addQueryResultToVector(querystr, prop, m_queryFields[i], orders);
				}
			}
		}
		
		if (m_almostQueryFields != null) {
			for (int i = 0; i<m_almostQueryFields.length; i++) {
				String querystr = createAlmostQuery(prop, tablename, m_almostQueryFields[i]);
				m_debug.append(querystr + "\n");
				if (querystr != null) {
					addQueryResultToVector(querystr, prop, m_almostQueryFields[i], orders);
				}
			}
		}

		if (!orders.isEmpty()) {
			resArray = (String[]) orders.toArray(new String[0]);
		}
	
		return resArray;
	}
	
	/**
	 * Returns the accumulated text and empties the buffer, so each call sees only output written
	 * since the previous call.
	 */
	public String getDebug() {
		String result = m_debug.toString();
		m_debug.setLength (0);
		
		return result;
	}
}
