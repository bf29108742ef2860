package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a per-user profile of bracketed blocks holding key=value lines, and merges one
 * user's blocks into other users' profiles.
 */
public class ViewerProfileManager {
	final static String USER_SENSITIVE_DATA_BLOCK = "UserSpecific";
	String m_profileFileName;
	String m_user;
	File m_profileFile;
	BlockMap m_configSettings;
	public boolean profileExists;
	private boolean m_modified;
	/**
	 * Written as the first line whenever a profile is saved with the modified mark set;
	 * getUserProfileData strips a first line that starts with this text, so both sides rely on the
	 * same value.
	 */
	public static String MODSTRING = "//Profile modified by ViewerProfileManager!!!";

	/**
	 * converts the encoding of the given string from the escaped style used in the profile to a single char style
	 * @param _in_raw_p
	 * @return
	 */
	String profileDecode(String _in_raw_p){
		// A backslash makes the next char an escape: letters map to control chars, '-' to '=', '+'
		// to '#', '(' and ')' to brackets. Any other char, such as a quote or a backslash, stands
		// for itself. Example: "a\-b\(1\)" decodes to "a=b[1]".
		if (null==_in_raw_p) {
			return null;
		}
		StringBuffer sb = new StringBuffer(_in_raw_p.length()+1);
		char c;
		char[] ca = _in_raw_p.toCharArray();
		for(int i=0;i<ca.length;++i){
			c = ca[i];
			if ('\\'==c) {
				++i;
				c = ca[i];
				switch(c){
				case 'a':
					c=(char) 0x07;
					break;
				case '-':
					c='=';
					break;
				case '+':
					c='#';
					break;
				case 'b':
					c=(char) 0x08;
					break;
				case 't':
					c=(char) 0x09;
					break;
				case 'n':
					c=(char) 0x0a;
					break;
				case 'v':
					c=(char) 0x0b;
					break;
				case 'f':
					c=(char) 0x0c;
					break;
				case 'r':
					c=(char) 0x0d;
					break;
				case '(':
					c='[';
					break;
				case ')':
					c=']';
					break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * converts the given string into the sequential escaped format used by profile files
	 * @param _in_decoded
	 * @return
	 */
	String profileEncode(String _in_decoded){
		if (null==_in_decoded) {
			return null;
		}
		// Every char becomes at most two, so twice the length is always enough.
		StringBuffer sb = new StringBuffer(_in_decoded.length()*2);
		char[] ca = _in_decoded.toCharArray();
		for(int i=0;i<ca.length;++i){
			char c = ca[i];
			// '=', '#', '[' and ']' never appear raw, so loadProfile cannot take a key or value
			// for the separator, a comment line or a block header. Quote, backslash, '?' and
			// apostrophe get a backslash in front and come back unchanged through the decoder's
			// fallthrough.
			switch(c){
			case (char) 0x07:
				sb.append('\\').append('a');
				break;
			case '=':
				sb.append('\\').append('-');
				break;
			case '#':
				sb.append('\\').append('+');
				break;
			case (char) 0x08:
				sb.append('\\').append('b');
				break;
			case (char) 0x09:
				sb.append('\\').append('t');
				break;
			case (char) 0x0a:
				sb.append('\\').append('n');
				break;
			case (char) 0x0b:
				sb.append('\\').append('v');
				break;
			case (char) 0x0c:
				sb.append('\\').append('f');
				break;
			case (char) 0x0d:
				sb.append('\\').append('r');
				break;
			case '"': case '\\': case '?': case '\'':
				sb.append('\\').append(c);
				break;
			case '[':
				sb.append('\\').append('(');
				break;
			case ']':
				sb.append('\\').append(')');
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Constructor of the ViewerProfileManager class.
	 * @param _in_user_p User id of the user in the system in question.
	 */
	public ViewerProfileManager(String _in_user_p, String _in_profileFileName_p) {
		m_user = _in_user_p;
		if (_in_profileFileName_p == null)
			m_profileFileName = "profile.ini";
		else
			m_profileFileName = _in_profileFileName_p;
		String filename = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/"
				+ m_profileFileName;
		m_profileFile = new File(filename);
		// False when the file is missing or unreadable; the settings are then null.
		profileExists = loadProfile();
		// Set after loading, so a save marks the file with MODSTRING unless removeModifiedMark is
		// called first.
		m_modified=true;
	}

	/**
	 * Constructor of the ViewerProfileManager class.
	 * @param _in_user_p User id of the user in the system in question.
	 */
	public ViewerProfileManager(String _in_user_p) {
		m_user = _in_user_p;
		m_profileFileName = "profile.ini";
		String filename = IMEnvBase.getEnv("USERS_DATA") + "/" + m_user + "/"
				+ m_profileFileName;
		m_profileFile = new File(filename);
		profileExists = loadProfile();
		m_modified=true;
	}

	/**
	 * debug print of the message
	 * 
	 * @param _in_msg_p
	 *            String Message to print.
	 */
	private void DEBUG(String _in_msg_p) {
		Helper.DEBUG("ViewerProfileManager", _in_msg_p);
	}

	/**
	 * Loads the profile of the user into the memory.
	 */
	public boolean loadProfile() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(m_profileFile));
			m_configSettings = new BlockMap();
			String tmpString = reader.readLine();
			while (tmpString != null) {
				// Lines starting with // or # are comments; other lines before the first block
				// header are dropped.
				if (tmpString.startsWith("//") || tmpString.startsWith("#")) {
					tmpString = reader.readLine();
					continue;
				}
				// block start
				if (tmpString.startsWith("[") && tmpString.endsWith("]")) {
					String block_name = tmpString.substring(1, tmpString
							.length() - 1);
					PropertyMap prop_map = new PropertyMap();
					tmpString = reader.readLine();
					// while inside a block
					while (tmpString != null ) {
						if (tmpString.startsWith("//") || tmpString.startsWith("#")){
							tmpString = reader.readLine(); 
							continue;
						}
						// a property line
						int eq_index = tmpString.indexOf("=");
						// The '=' test comes before the header test, so a header line containing
						// '=' is read as a property of the current block. The split is at the
						// first '='; encoded keys hold no raw '='.
						if (eq_index != -1) {
							prop_map.put(profileDecode(tmpString.substring(0, eq_index)), profileDecode(tmpString
									.substring(eq_index + 1, tmpString.length())));
						}
						else if (tmpString.startsWith("[") && tmpString.endsWith("]")){
							// Leaves tmpString on the new header; the outer continue examines it
							// again instead of reading on, so the next block is not skipped.
							break; //next block reached
						}
						tmpString = reader.readLine();
					}
					// A block name seen twice keeps only the later contents.
					m_configSettings.put(block_name, prop_map);
					continue;
				}
				tmpString = reader.readLine();
			}
		}
		catch (Throwable e) {
			// Any failure, including a missing file, leaves the settings null and makes the load
			// report false.
			m_configSettings = null;
			/* Log the exception */
			DEBUG("Error in ViewerProfileManager. Reading profile file failed.");
			DEBUG(Helper.throwable2String(e));
			System.out.println(Helper.throwable2String(e));
			return false;
		}
		finally {
			if (reader != null){
				try {
					reader.close();
				}
				catch (IOException e) {
					// too bad... nothing we could do...
				}
			}
		}
		return true;
	}
	
	public void removeModifiedMark(){
		m_modified=false;
	}

	/**
	 * Saves/writes the user's configuration settings to the filesystem.
	 * 
	 * @return Returns true if the operation was successful and false if not.
	 */
	public boolean writeProfile(){
		return writeProfile(m_user);
	}

	/**
	 * Saves/writes a specified user's configuration settings to the filesystem.
	 * 
	 * @param _in_user_p String User ID of the specified user.
	 * @return Returns true if the operation was successful and false if not.
	 */
	public boolean writeProfile(String _in_user_p) {
		// Writes this object's blocks into the folder of the given user, which need not be the
		// user it was loaded for; the file name is this object's own.
		String tmpname = IMEnvBase.getEnv("USERS_DATA") + "/" + _in_user_p
				+ "/" + m_profileFileName + ".tmp";
		String profile_name = IMEnvBase.getEnv("USERS_DATA") + "/" + _in_user_p
				+ "/" + m_profileFileName;
		String bakname = IMEnvBase.getEnv("USERS_DATA") + "/" + _in_user_p
				+ "/" + m_profileFileName + ".bak";
		try {
			// Written to a .tmp file first, so the current profile stays intact until the new
			// content is complete.
			PrintStream ps = new PrintStream(new FileOutputStream(tmpname));
			if (m_modified) {
				ps.print(MODSTRING + "\n");
			}
			// If loading failed, the settings are null; the exception is caught below and the
			// write returns false.
			for (String block_name : m_configSettings.keySet()){// EnumAllLayouts is skipped, it is regenerated from SavedLayouts
				// EnumAllLayouts is never copied. It is rebuilt right after SavedLayouts and is
				// absent from the file when there is no SavedLayouts block.
				if (block_name.equalsIgnoreCase("EnumAllLayouts")) {
					continue;
				}
				ps.print("[" + block_name + "]" + "\n");
				PropertyMap ps_map = m_configSettings.get(block_name);
				if (ps_map != null) {
					for (String property : ps_map.keySet()){
						String _prop = profileEncode(property);
						String _val = profileEncode(ps_map.get(property));
						ps.print(_prop + "=" + _val + "\n");
					}
					if (block_name.equalsIgnoreCase("SavedLayouts")) { //special workaround and side effect.. rewrite the EnumAllLayouts section
						ps.print("[EnumAllLayouts]\n");
						StringBuilder sb = new StringBuilder(256);
						sb.append("Enum=");
						for (String key : ps_map.keySet()) {
							// Keys are joined with a literal backslash and n, which profileDecode
							// turns into a newline on reading; the keys themselves are not encoded
							// here. Example: layouts A and B give "Enum=A\nB\n".
							sb.append(key).append("\\n");
						}
						ps.print(sb + "\n");
					}
				}
			}
			ps.close();
		}
		catch (Throwable e) {
			/* Log the error */
			DEBUG("Error in ViewerProfileManager. Saving profile file failed: "
					+ tmpname);
			DEBUG(Helper.throwable2String(e));
			return false;
		}
		File tmp = new File(tmpname);
		File prof = new File(profile_name);
		File bak = new File(bakname);
		// The previous profile becomes .bak, replacing any older .bak. When no profile exists, an
		// existing .bak is left alone.
		if (bak.exists()) {
			if (prof.exists()) {
				bak.delete();
				prof.renameTo(bak);
			}
		}
		else {
			if (prof.exists()) {
				prof.renameTo(bak);
			}
		}
		boolean ok = tmp.renameTo(prof);
		// If the .tmp cannot take the profile's place, the backup is moved back.
		if (!ok) {
			bak.renameTo(prof);
			return false;
		}
		try{
			// Runs the proliferate script on the saved file with only HOME in its environment; its
			// outcome does not change the result.
			String[] C = new String[3];
			C[0] = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
			C[1] = "-f";
			C[2] = profile_name;
			String[] E= new String[1];
			E[0] = "HOME="+IMEnvBase.getEnv("HOME");
			Helper.runCommand(C, E);
		}
		catch (Throwable t) {
			//ignore, a failing proliferate does not fail the write
		}
		return true;
	}

	/**
	 * Saves/writes the configuration settings for several users.
	 * 
	 * @param _in_users_p Array of user id's to whom the configuration settings
	 * are written.
	 * @return LinkedList<String> List of the user id's of users whose settings
	 * could not be written to the filesystem.
	 */
	public LinkedList<String> writeProfile(String[] _in_users_p) {
		DEBUG("Writing profile to multiple users...");
		LinkedList<String> errors_ll = new LinkedList<String>();
		// Users are written one after another; a failure for one does not stop the rest.
		for (int i = 0; i < _in_users_p.length; i++) {
			if (!writeProfile(_in_users_p[i])) {
				errors_ll.add(_in_users_p[i]);
			}
		}
		DEBUG("Writing for multiple users done.");
		return errors_ll;
	}

	/**
	 * Merges the configuration settings of the current user into the
	 * profiles of several users.
	 * 
	 * @param _in_users_p Array of user id's to whom the configuration settings
	 * are written.
	 * @return LinkedList<String> List of the user id's of users whose settings
	 * could not be written to the filesystem.
	 */
	public LinkedList<String> updateProfile(String _in_users_p[], boolean force) {
		DEBUG("Updating profile of multiple users...");
		LinkedList<String> errors_ll = new LinkedList<String>();
		for (int i = 0; i < _in_users_p.length; i++) {
			if (!updateProfile(_in_users_p[i], force)) {
				errors_ll.add(_in_users_p[i]);
			}
		}
		DEBUG("Updating multiple profiles done.");
		return errors_ll;
	}

	/**
	 * Merges the configuration settings of the current user into the
	 * profile of one user.
	 * 
	 * @param _in_user_p User ID# to which the configuration settings are
	 * written.
	 * @return boolean The value is true if the operation succeeded, else
	 * false.
	 */
	public boolean updateProfile(String _in_user_p, boolean force) {
		// The target is always opened under its default file name and written back to it.
		ViewerProfileManager other = new ViewerProfileManager(_in_user_p);

		// if we herein, then we need to fullOverwrite unconditionally, all but the UserSpecific block
		if (!other.profileExists) {
			other.m_configSettings = new BlockMap();
			other.m_configSettings.putAll(m_configSettings);
			other.removeUserSensitiveData();
			return other.writeProfile(_in_user_p);
		}
		// now we know that the profile exists on disk
		else {
			BlockMap combined_blockmap = new BlockMap();
			for(String s : m_configSettings.keySet()){
				// do not cover the UserSpecific block
				if (s.equals(USER_SENSITIVE_DATA_BLOCK)) {
					continue;
				}
				// Rules block has special treatment
				if (s.equals("Rules")) {
					if (!force) {
						Map<String[], String> tmpRules = other
						.getMatchingRules();
						// second user has no rule, we can add ours
						if (null == tmpRules) {
							// setMatchingRules fails only when the target has no Rules block. When
							// it succeeds, nothing goes into combined_blockmap, and the target
							// keeps its own Rules block with the rule string changed in place.
							if (!other.setMatchingRules(getMatchingRules())) {
								// Don't change anything in the rules section except the Rules- string.
								PropertyMap tmpRulesSettings = new PropertyMap(); // a copy: our own block stays whole
								// The copy keeps only the "Rules" entry, so the target gets our
								// rule string but none of our other Rules settings.
								tmpRulesSettings.putAll(this.getSettingsForBlock("Rules"));
								for(Iterator<String> propNames = tmpRulesSettings.keySet().iterator(); propNames.hasNext(); ) {
									if(!propNames.next().equals("Rules"))
										propNames.remove();
								}
								combined_blockmap.put(s , tmpRulesSettings);
							}
						} // end lacking rules
						// both have rules: his rules for our hp-s are replaced by ours
						else {
							Map<String[], String> ourRules = this
							.getMatchingRules();
							if (null == ourRules) { // we have no rules: his stay as they are
								ourRules = new LinkedHashMap<String[], String>();
							}
							Set<String> otherhp = new HashSet<String>();
							// Collects the hp names (second key element) that we have rules for.
							for (String[] rule : ourRules.keySet()) {
								if (otherhp.contains(rule[1])) {
									continue;
								}
								otherhp.add(rule[1]);
							}
							// Drops the target's rules for those hp names, then appends ours. Keys
							// are String arrays compared by identity, so ours never replace the
							// target's entries by key; this filter is what removes the old ones.
							for (Iterator<Map.Entry<String[], String>> it = tmpRules
									.entrySet().iterator(); it.hasNext();) {
								Map.Entry<String[], String> rule = it.next();
								if (otherhp.contains(rule.getKey()[1])) {
									it.remove();
								}
							}
							for (String[] rule : ourRules.keySet()) {
								tmpRules.put(rule, ourRules.get(rule));
							}
							other.setMatchingRules(tmpRules);
							combined_blockmap.put(s , other.getSettingsForBlock("Rules"));
						} // finished 2nd case
					} // forcerules false
					// rules are ignored so we simple overwrite them
					else {
						// With force, our rule string replaces the target's; if we have no rules,
						// the target's stay unchanged.
						if (other.setMatchingRules(getMatchingRules())) {
							combined_blockmap.put(s , other.getSettingsForBlock("Rules"));
						}
						else { // the other has no rules block: it gets ours
							// Our own block is stored as the same object, so it is shared with
							// this object from here on.
							combined_blockmap.put(s , getSettingsForBlock(s));
						}
					}// end else rules ignored
				}//end normal rules
				else { // write unconditionally the blocks that are not rules; a copy, as add() takes FullBlockOverwrite out
					// The copy matters: add() removes FullBlockOverwrite from the map it is given,
					// which would otherwise alter this object's own block.
					PropertyMap copy = new PropertyMap();
					copy.putAll(getSettingsForBlock(s));
					combined_blockmap.put(s , copy);
				}
			}// for all current blocks
			// we shall combine the edited/loaded config blocks into the other
			// file's blockmap. all keys not existing will be overwritten.
			other.add(combined_blockmap, force);
			return other.writeProfile(_in_user_p);
		}
	}

	/**
	 * adds/overwrites all given blocks/properties to the current object
	 * 
	 * @param _in_others_p blocks to add
	 * @param _in_overwrite_p replace whole blocks instead of merging them
	 */
	boolean add(BlockMap _in_others_p, boolean _in_overwrite_p) {
		for (String otherkey : _in_others_p.keySet()) {
			PropertyMap others_pm = _in_others_p.get(otherkey);
			PropertyMap own_pm = m_configSettings.get(otherkey);
			if (own_pm == null) {
				// A block the target lacks is taken over as the same map object.
				m_configSettings.put(otherkey, others_pm);
				continue;
			}
			else {
				// SpecialCaseSavedLayouts
				if (!_in_overwrite_p
						&& (otherkey.equals("SavedLayouts")
								|| otherkey.equals("General") || "PrintPanelSrv"
								.equals(otherkey)
								&& others_pm.remove("FullBlockOverwrite") == null)) { //PrintPanel setting info here can be set but should not be preserved as with general
					// Reached only without overwrite, and only for SavedLayouts, General or
					// PrintPanelSrv. && binds tighter than ||, so FullBlockOverwrite is taken out
					// of a PrintPanelSrv block only, and only that block's merge depends on the
					// key being absent.
					for (String otherkey_ssl : others_pm.keySet()) {
						if ("ActionMacros".equals(otherkey_ssl)) {
							// The target's macros come first and the incoming ones are appended,
							// with no separator.
							String macroFromMine = own_pm.get(otherkey_ssl);
							String macroToPut;
							if (macroFromMine == null) {
								macroToPut = others_pm.get(otherkey_ssl);
							}
							else {
								macroToPut = macroFromMine
										+ others_pm.get(otherkey_ssl);
							}
							own_pm.put(otherkey_ssl, macroToPut);
						}
						else if ("PrintTemplates".equals(otherkey_ssl)) { // the user's template files are separate tags
							// Templates are merged by their "n" attribute: incoming t elements
							// replace the target's ones of the same name, and the rest are
							// appended. A target without templates starts from an empty PT
							// element.
							Document xmlOther = CopyUserToolbox.parsePrintLayouts(others_pm.get(otherkey_ssl), null);
							Document xmlMine = CopyUserToolbox.parsePrintLayouts(own_pm.get(otherkey_ssl), null);
							if (xmlMine == null) {
								xmlMine = CopyUserToolbox.parsePrintLayouts("<PT v=\"1\"/>", null);
							}
							Element xmlMine_PT = (Element) xmlMine.getElementsByTagName("PT").item(0);
							Map<String, Element> myChildTags = new HashMap<String, Element>();
							NodeList myChildren_NL = xmlMine_PT.getElementsByTagName("t");
							for (int tmpI = 0; tmpI < myChildren_NL.getLength(); tmpI++) {
								Element tmpEl = (Element) (myChildren_NL.item(tmpI));
								myChildTags.put(tmpEl.getAttribute("n"), tmpEl);
							}
							NodeList otherChildren_NL = xmlOther.getElementsByTagName("t");
							for (int tmpI = 0; tmpI < otherChildren_NL.getLength(); tmpI++) {
								Element otherTag = (Element) otherChildren_NL.item(tmpI);
								String curTemName = otherTag.getAttribute("n");
								if (myChildTags.containsKey(curTemName)) {
									xmlMine_PT.replaceChild(xmlMine.importNode(otherTag, true), myChildTags.get(curTemName));
								}
								else{
									xmlMine_PT.appendChild(xmlMine.importNode(otherTag, true));
								}
							}
							own_pm.put(otherkey_ssl, CopyUserToolbox.printLayoutsDOM2Str(xmlMine));
						}
						else {
							// Any other key takes the incoming value.
							own_pm.put(otherkey_ssl, others_pm.get(otherkey_ssl));
						}
					}
				}
				else {
					// Whole-block replacement. A PrintPanelSrv block that carried
					// FullBlockOverwrite lands here without that key. With overwrite set, the test
					// short-circuits and the key stays in the stored block.
					m_configSettings.put(otherkey, others_pm);
				}
			}
		}
		return true;
	}

	/**
	 * Returns the names of all the settings blocks which exist in the user's
	 * profile.
	 * 
	 * @return Returns the settings block names.
	 */
	public String[] getBlockNames() {
		return m_configSettings.keySet().toArray(
				new String[m_configSettings.keySet().size()]);
	}

	/**
	 * Returns the settings contained in a certain settings block from a
	 * specified user's profile.
	 * 
	 * @param _in_block_name_p String Name of the settings block which settings
	 * are returned.
	 * @return Returns the settings block if the operation succeeded, else
	 * returns null.
	 */
	public PropertyMap getSettingsForBlock(String _in_block_name_p) {
		return m_configSettings.get(_in_block_name_p);
	}

	/**
	 * Sets the settings contained in a certain settings block for a specified
	 * user.
	 * 
	 * @param _in_block_name_p String Name of the settings block which settings
	 * are set.
	 * @param _in_settings_p Key-value pairs the settings contain.
	 * @return Returns true if the operation succeeded, else returns false.
	 */
	public boolean setSettingForBlock(String _in_block_name_p,
			PropertyMap _in_settings_p) {
		
		// Only replaces an existing block; an unknown name is not added and gives false.
		if (m_configSettings.containsKey(_in_block_name_p)) {
			m_configSettings.put(_in_block_name_p, _in_settings_p);
			return true;
		}
		else
			return false;	
	}

	/**
	 * Removes setting blocks from a specified user's configuration settings.
	 * @param _in_blocks_p String[] Array of names of blocks which need to be
	 * removed.
	 * @return Returns true
	 */
	public boolean removeBlocks(String[] _in_blocks_p) {
		for (int i = 0; i < _in_blocks_p.length; i++) {
			m_configSettings.remove(_in_blocks_p[i]);
		}
		return true;
	}

	/**
	 * Remove everything from configuration settings except the blocks that are 
	 * given as a list.
	 * @param _in_blocks_p String[] Array of names of blocks which need to
	 * remain in the config settings.
	 * @return Returns true if the given list is empty, else false
	 */
	public boolean cropBlocks(String[] _in_blocks_p){
		// Blocks not named are removed. Returns true only for an empty list, which removes every
		// block.
		Set<String> wantedBlocks = new HashSet<String>(Arrays.asList(_in_blocks_p));
		for(Iterator<String> i = m_configSettings.keySet().iterator() ; i.hasNext(); ){
			String tmpBlockName = i.next();
			if(!wantedBlocks.contains(tmpBlockName)){
				i.remove();
			} else {
				System.out.println("not deleted: " + tmpBlockName);
			}
		}
		if (wantedBlocks.isEmpty()) {
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Sets the Rules-section according to the passed parameter.
	 * @param _in_rules_ss Map<String[],String> Mappings representing the hanging
	 * protocol perspective pairs.
	 * @return Returns true if the operation succeeded, else returns false.
	 */
	public boolean setMatchingRules(Map<String[], String> _in_rules_ss) {
		PropertyMap rulesBlock = getSettingsForBlock("Rules");
		if (rulesBlock == null) {
			return false;
		}
		if (_in_rules_ss == null) { // no rules to set: the block stays as it is
			return true;
		}
		// Deduplicates on key[1] plus value: a later rule with the same hp and view protocol is
		// dropped even if key[0] differs.
		Set<String> _set_for_ordering = new TreeSet<String>();
		StringBuffer sb = new StringBuffer(256);
		for (String[] rule_ss_k : _in_rules_ss.keySet()) {
			String[] key = rule_ss_k;
			String value = _in_rules_ss.get(key);
			String key3 = key[1];
			if (!_set_for_ordering.add(key3 + value)) {
				continue;
			}
			String key1 = key[0];
			// Each rule is three length-prefixed fields in the order key[0], value, key[1], each
			// written as its char count, a space and the text. Example: key {"CT","Chest"} with
			// value "VP1" gives "2 CT3 VP15 Chest".
			sb.append(key1.length()).append(" ").append(key1);
			sb.append(value.length()).append(" ").append(value);
			sb.append(key3.length()).append(" ").append(key3);
		}
		// The block is changed in place and then stored again under the same name.
		rulesBlock.put("Rules", sb.toString());
		return setSettingForBlock("Rules", rulesBlock);
	}

	/**
	 * Returns a mapping from hanging protocol perspective pairs to viewing
	 * protocols.
	 * 
	 * <TABLE BORDER="1">
	 * 	<TR>
	 * 		<TH ROWSPAN="2" COLSPAN="2"></TH> <TH COLSPAN="2">Hanging protocol</TH>
	 * 	</TR>
	 *  <TR>
	 *   	<TH>Default</TH> <TH>HP name</TH>
	 *  </TR>
	 *  <TR>
	 *  	<TH ROWSPAN="2"> Per</TH>
	 *  		<TH>&lt; DICOM Modality &gt;</TH> <TD>VP associated with HP name</TD>
	 *  </TR>
	 *  <TR>
	 *  	<TH>Default</TH> <TD>Default VP</TD>
	 *  </TR>
	 * </TABLE>
	 * @return Returns a mapping if the operation succeeded, else returns
	 * null.
	 */
	public Map<String[], String> getMatchingRules() {
		DEBUG("GETMATCHINGRULES");
		PropertyMap savedLayoutsSection = this.getSettingsForBlock("SavedLayouts");
		Set<String> layoutNames = new HashSet<String>();
		for (String tmpName : savedLayoutsSection == null ? layoutNames : savedLayoutsSection.keySet()){
			layoutNames.add(tmpName);
		}
		PropertyMap rulesSection = this.getSettingsForBlock("Rules");
		if (rulesSection == null) {
			return null;
		}
		String ruleString = rulesSection.get("Rules");
		if (ruleString == null) {
			return null;
		}
		DEBUG("rulestring = " + ruleString);
		Map<String[],String> ruleMap = new LinkedHashMap<String[], String>();
		try {
			// Reads the triples back in the order setMatchingRules writes them; the map keeps that
			// order.
			SettingParser tmpParser = new SettingParser(ruleString);
			int rulePosition = 0;
			while (tmpParser.hasNext()) {
				rulePosition++;
				String parserKey = tmpParser.next();
				String parserValue = tmpParser.next();
				// A rule string that ends after one or two fields of a triple gives null for the
				// whole map.
				if (parserValue == null) {
					return null;
				}
				String parserKey2 = tmpParser.next();
				if (parserKey2 == null) {
					return null;
				}
				// Each call makes a new array, so keys from different calls never compare equal.
				ruleMap.put(new String[]{parserKey,parserKey2},parserValue);
			}
		}
		catch (IOException ioEx) {
			// A length running past the end of the string also gives null.
			return null;
		}
		return ruleMap;
	}
	
	public void removeUserSensitiveData(){
		removeBlocks(new String[] {USER_SENSITIVE_DATA_BLOCK});
		
	}
	
	public void setEditedFlag(){	
	}
	
	/**
	 * Group profiles sit in a folder named '#' plus the group name. Returns "" when the session
	 * has no id, no row matches, or anything fails.
	 */
	public static String getGroupProfileData(IMSession _in_session_p, String profilefileName) {
		String groupname = "";
		String retval ="";
		// only setup the file names if we know the context

		String _in_sessionid = _in_session_p.COOKIE.getProperty("sessionid");

		if (_in_sessionid != null) {
			try (PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT USERID, AGROUP FROM "
					+ IMEnvBase.getEnv("SESSIONTBL") + " as s, "
					+ IMEnvBase.getEnv("ACCESSTBL")
					+ " as a WHERE SID=? AND s.USERID=a.ID")) {
				st.setString(1, _in_sessionid);
				ResultSet rs = st.executeQuery();

				if (rs.next()) {
					groupname = rs.getString("AGROUP");
					String filename = IMEnvBase.getEnv("USERS_DATA") + "/#"+ groupname + "/" + profilefileName;
					retval = getUserProfileData(new File(filename), "/#"+ groupname);
				}
				rs.close();
			}
			catch (Throwable e) {
				Helper.defaultCatch(e);
				return "";
			}
		}
		return retval;
	}

	public static String getUserProfileData(IMSession _in_session_p, String profilefileName, boolean _in_with_group_fallback_p){
		String username = "";
		String groupname = "";
		String retval="";
		String _in_sessionid = _in_session_p.COOKIE.getProperty("sessionid");

		if (_in_sessionid != null) {
			try (PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT USERID, AGROUP FROM "
					+ IMEnvBase.getEnv("SESSIONTBL") + " as s, "
					+ IMEnvBase.getEnv("ACCESSTBL")
					+ " as a WHERE SID=? AND s.USERID=a.ID")) {
				st.setString(1, _in_sessionid);
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					username = rs.getString("USERID");
					groupname = rs.getString("AGROUP");
					File f = new File(IMEnvBase.getEnv("USERS_DATA") + "/"+ username + "/" + profilefileName);
					String profileOwner = username;
					// fall back to the group profile if the user has none
					if (_in_with_group_fallback_p && !f.exists() && groupname != null) {
						f = new File(IMEnvBase.getEnv("USERS_DATA") + "/#"+ groupname + "/" + profilefileName);
						profileOwner = "/#" + groupname;
					}
					retval = getUserProfileData(f, profileOwner);
				}
				rs.close();
			}
			catch (Throwable e) {
				Helper.defaultCatch(e);
				return "";
			}
		}
		return retval;
	}

	public static String getUserProfileData(File _in_profilefile_p, String _in_user_p) throws IOException {
		if (_in_profilefile_p.exists()) {
			long size = _in_profilefile_p.length();
			// The whole file is read in one call and decoded with the platform default charset.
			byte[] bytes = new byte[(int) size];

			FileInputStream fis = new FileInputStream(_in_profilefile_p);
			fis.read(bytes, 0, (int) size);
			fis.close();

			String str = new String(bytes);
			// A marked file is returned without its first line (marker plus newline) and is
			// rewritten on disk without the mark.
			if (str.startsWith(MODSTRING)) {
				str = str.substring(MODSTRING.length() + 1); //one for +\n
				ViewerProfileManager vpm = new ViewerProfileManager(_in_user_p, _in_profilefile_p.getName()); //works with group settings as well since file names ends with /name
				vpm.removeModifiedMark();
				vpm.writeProfile(); //w/out arg
			}
			// Line ends become CRLF only when the text has no CR at all, so a file already using
			// CRLF is left as is.
			if (str.indexOf("\r") < 0) {
				str = Helper.replace(str, "\n", "\r\n");
			}
			return str;
		}
		return "";
	}

	/**
	 * Writes under the session's regID folder to a temp name made unique by time and counter, then
	 * renames it onto the profile. Returns "OK" or text starting with "ERROR:".
	 */
	public static String writeUserProfileXML(IMSession _in_session_p, String _in_profile_p, String _in_data_p) {
		if (_in_session_p.COOKIE.getProperty("sessionid")==null || _in_session_p.regID==null) {
			Helper.ERRORLOG("Sid or user cannot be found in session");
			return "ERROR: Sid or user cannot be found in session";
		}
		try {			
			String userid = _in_session_p.regID; //no check for impersonated
			String tmpfilename = IMEnvBase.getEnv("USERS_DATA")
					+ "/" +userid+"/" + "tmp."+_in_profile_p+"." + Long.toString(System.currentTimeMillis()) + "." + Helper.getCounter();
			String filename = IMEnvBase.getEnv("USERS_DATA") + "/" + userid + "/" + _in_profile_p;
			File userDir = new File(IMEnvBase.getEnv("USERS_DATA") + "/" + userid);
			// Rejects profile names that resolve outside the user's folder, such as ones
			// containing "..".
			if (!isInsideFolder(userDir, new File(filename)) || !isInsideFolder(userDir, new File(tmpfilename))) {
				Helper.ERRORLOG("Profile name points outside the user folder");
				return "ERROR: Invalid profile name";
			}

 			Helper.writeTextFile(tmpfilename, _in_data_p);
			Helper.renameTo(new File(tmpfilename),new File(filename));
			try{
				String[] C = new String[3];
				C[0] = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
				C[1] = "-f";
				C[2] = filename;
				String[] E= new String[1];
				E[0] = "HOME="+IMEnvBase.getEnv("HOME");
				Helper.runCommand(C, E);
			}
			catch (Throwable t) {
				Helper.defaultCatch(t);
				//ignore, a failing proliferate does not fail the write
			}
		}
		catch (Throwable e) {
			Helper.defaultCatch(e);
			return "ERROR: "+Helper.throwable2String(e);
		}
		return "OK";
	}
	
	private static boolean isInsideFolder(File _in_base_p, File _in_file_p) throws IOException {
		String base = _in_base_p.getCanonicalPath();
		String path = _in_file_p.getCanonicalPath();
		// The separator is added so a sibling folder sharing the prefix does not pass: base
		// /data/u1 does not match /data/u10/x. The base folder itself does not pass either.
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	public static boolean createElementFromConfigFile(Document _in_config_doc,
			Element _in_userconfig_el, String _in_profileFS, String _in_tagName,
			boolean _in_elementHasProperties) {
		return createElementFromConfigFile(_in_config_doc, _in_userconfig_el, _in_profileFS, _in_tagName, _in_elementHasProperties, null, false);
	}
	
	public static boolean createElementFromConfigFile(Document _in_config_doc,
			Element _in_userconfig_el, String _in_profileFS, String _in_tagName,
			boolean _in_elementHasProperties, String _in_childprefix_p) {
		return createElementFromConfigFile(_in_config_doc, _in_userconfig_el, _in_profileFS, _in_tagName, _in_elementHasProperties, _in_childprefix_p, false);
	}
	
	/**
	 * create a DOM element in _in_config_doc within _in_userconfig_el
	 * 
	 * with _in_tagName with the contents in _in_profileFS 
	 * 
	 * if _in_elementHasProperties, then regard the property file structured content
	 * 
	 * _in_profileFS is a filesystem property file in the configuration
	 * 
	 */
	public static boolean createElementFromConfigFile(Document _in_config_doc,
			Element _in_userconfig_el, String _in_profileFS, String _in_tagName,
			boolean _in_elementHasProperties, String _in_childprefix_p , boolean _in_norn) {
		
		// Returns false, adding nothing, when the file does not exist.
		File profilefile = new File(_in_profileFS);
		if (profilefile.exists()) {
			String _value = null;
			Element _el = _in_config_doc.createElement(_in_tagName);

			if (!_in_elementHasProperties) {
				if(_in_norn){
					// With _in_norn, CR and LF become the two-char sequences \r and \n.
					_value = Helper.replace(Helper.replace(Helper.readTextFile(_in_profileFS), "\n", "\\n"), "\r", "\\r");
					
				}
				else{
					_value = Helper.readTextFile(_in_profileFS);
				}
				_el.setTextContent(_value);
			}
			else {
				IMProperties imp = new IMProperties();
				imp.recRead(_in_profileFS);

				if (!imp.isEmpty()) {
					Enumeration<Object> l_keys = imp.keys();
					while (l_keys.hasMoreElements()) {
						// Property keys become element names, with the optional prefix in front of
						// each.
						String curkey = (String) l_keys.nextElement();
						if(_in_norn){
							_value = Helper.replace(Helper.replace(imp.getProperty(curkey), "\n", "\\n"), "\r", "\\r");
						}
						else{
							_value = imp.getProperty(curkey);
						}
						if(_in_childprefix_p != null) {
							curkey = _in_childprefix_p + curkey;
						}	
						Element _sub_el = _in_config_doc.createElement(curkey);
						_sub_el.setTextContent(_value);
						_el.appendChild(_sub_el);
					}
				}
				else {
					// A properties file yielding no entries is embedded as raw text.
					if(_in_norn){
						_value = Helper.replace(Helper.replace(Helper.readTextFile(_in_profileFS), "\n", "\\n"), "\r", "\\r");
						
					}
					else{
						_value = Helper.readTextFile(_in_profileFS);
					}
					_el.setTextContent(_value);
				}
			}
			_in_userconfig_el.appendChild(_el);
			
			return true;
		}
		return false;

	}
	
	/**
	 * create a DOM element in _in_config_doc within _in_userconfig_el
	 * 
	 * with _in_tagName with the contents of the xml document _in_xml_filename_p
	 * 
	 */
	public static boolean createElementsFromXMLFile(Document _in_config_doc, DocumentBuilder _in_docbuilder,
			Element _in_userconfig_el, String _in_xml_filename_p, String _in_tagName) {
		
		File xml_file = new File(_in_xml_filename_p);
		Document xmldoc;
		
		if (xml_file.exists()) {
			
			try {
				xmldoc = _in_docbuilder.parse(xml_file);
			}
			catch (Exception _ex){
				Helper.defaultCatch(_ex);
				return false;
			}
			
			xmldoc.getDocumentElement().normalize();
			// The first child is taken as it stands; it is the root element only when nothing
			// precedes it in the file.
			Node _xml_doc_node = xmldoc.getFirstChild();
			Element _xml_root_el = _in_config_doc.createElement(_in_tagName);
			// The node must belong to the config document before it can be appended there.
			if (_in_config_doc.adoptNode(_xml_doc_node)==null) {
			Helper.DEBUG("adopt failed");
			}
			else {
			Helper.DEBUG("adopt OK");
			}
			Element _iv3xml_el = _in_config_doc.createElement("XML");
			_in_userconfig_el.appendChild(_xml_root_el);
			_xml_root_el.appendChild(_iv3xml_el);
			
			_iv3xml_el.appendChild(_xml_doc_node);
		
			return true;
		}
		return false;

	}
	
	/**
	 * Returns a string representation of the speechmike configuration file, combined with the defaults
	 */
	public static String getSpeechMikeList(String _in_defconf_p, String _in_conf_name_p){
		String _conf_name = IMEnvBase.getEnv("CONF") + "/" + _in_conf_name_p;
		File confFile = new File(_conf_name);
		// Without a site file, the default file's text is returned verbatim.
		if (!confFile.exists()){
			return Helper.readTextFile(_in_defconf_p);
		}
		StringBuffer sb = new StringBuffer();
		Properties mergedProps = mergeSpeechMikeLists(_in_defconf_p,_conf_name);
		for (Enumeration<?> en = mergedProps.propertyNames(); en.hasMoreElements(); ){
			String curname = (String) en.nextElement();
			String curvalue = mergedProps.getProperty(curname);
			// Each merged entry becomes a name=value line ending in CRLF; the order follows the
			// Properties enumeration, not the file.
			sb.append(curname).append("=").append(curvalue).append("\r\n");
		}
		return sb.toString();
	}
	
	public static void addSpeechMikeList(String _in_defconf_p, String _in_conf_name_p, Document _in_config_doc, Element _in_userconfig_el){
		String _conf_name = IMEnvBase.getEnv("CONF") + "/" + _in_conf_name_p;
		File confFile = new File(_conf_name);
		Properties mergedProps = new Properties();
		if (!confFile.exists()){
			try{
				FileInputStream fis = new FileInputStream(_in_defconf_p);
				mergedProps.load(fis);
				fis.close();
			}
			catch (Throwable t){
				Helper.defaultCatch(t);
			}
		}
		else{
		 mergedProps = mergeSpeechMikeLists(_in_defconf_p, _conf_name);
		}
		for (Enumeration<?> en = mergedProps.propertyNames(); en.hasMoreElements(); ){
			String curname = (String) en.nextElement();
			String curvalue = mergedProps.getProperty(curname);
			Helper.DEBUG("curname:'" + curname + "'");
			Element _sub_el = _in_config_doc.createElement(curname);
			Helper.DEBUG("curvalue:'" + curvalue + "'");
			_sub_el.setTextContent(curvalue);
			_in_userconfig_el.appendChild(_sub_el);
		}	
	}

	public static Properties mergeSpeechMikeLists(String _in_defconf_p,
			String _in_conf_name_p) {
		Properties defProps = new Properties();
		Properties confProps = new Properties();
		try{
			FileInputStream fis = new FileInputStream(_in_defconf_p);
			defProps.load(fis);
			fis.close();
			
			fis = new FileInputStream(_in_conf_name_p);
			confProps.load(fis);
			fis.close();
		}
		catch (Throwable t){
			// If a file fails to load, the merge goes on with whatever was loaded.
			Helper.defaultCatch(t);
		}
		 // Only keys present in the defaults are kept. A key found in both files gets the
		 // comma-separated union of both values, without duplicates.
		 for (Enumeration<?> en = defProps.propertyNames(); en.hasMoreElements(); ){
			 String name = (String) en.nextElement();
			 String pname = confProps.getProperty(name);
			 Helper.DEBUG("checking prop, name:" + name + " value:" + pname + " defvalue:" + defProps.getProperty(name));
			 if (pname != null){
				 Set<String> splitKeys = Helper.splitIntoSet(defProps.getProperty(name), ",");
				 splitKeys.addAll(Helper.splitIntoSet(pname, ","));
				 StringBuffer _val_sb = new StringBuffer();
				 for (Iterator<String> allkeys = splitKeys.iterator(); allkeys.hasNext(); ){
					 _val_sb.append(",").append(allkeys.next());
				 }
				 String _val = _val_sb.toString();
				 // Drops the leading comma from the joined list.
				 if (_val.length()>0){
					 _val = _val.substring(1);
				 }
				 defProps.setProperty(name,_val);
			 }
		 }
		return defProps;
	}
	/**
	 * Returns the user name of the user in the IMSession _in_session_p 
	 */
	public static String getUser(IMSession _in_session_p) {

		// Null when there is no session id, no matching row, or an error.
		String _in_sessionid = _in_session_p.COOKIE.getProperty("sessionid");

		if (_in_sessionid != null) {
			try (PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT USERID FROM "
						+ IMEnvBase.getEnv("SESSIONTBL") + " as s, "
						+ IMEnvBase.getEnv("ACCESSTBL")
						+ " as a WHERE SID=? AND s.USERID=a.ID")) {
				st.setString(1, _in_sessionid);
				ResultSet rs = st.executeQuery();

				if (rs.next()) {
					return rs.getString("USERID");
				}
				rs.close();
			}
			catch (Throwable e) {
				Helper.defaultCatch(e);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * writes the xml profile settings to the DOM document
	 * 
	 * works for hanging protocols, saved layouts, perspectiveRules
	 * 
	 */
	public void createXML(Document _in_doc_p, Element _in_div_el_p) {
		// Produces user/HangingProtocol, holding the Layouts tree and then the rule elements.
		Element _iv3xml_el = _in_doc_p.createElement("user");
		_in_div_el_p.appendChild(_iv3xml_el);
		
		// Layouts
		Element _hp_el = _in_doc_p.createElement("HangingProtocol");
		_iv3xml_el.appendChild(_hp_el);
		
		parseLayoutSection(_in_doc_p, _hp_el);
		parseRulesSection(_in_doc_p, _hp_el);
	}
		
	/**
	 * 
	 * writes the layouts to the DOM document
	 * 
	 */
	private void parseLayoutSection(Document _in_doc_p, Element _in_div_el_p) {
		
		PropertyMap tmpLayouts = m_configSettings.get("SavedLayouts");
		
		if (tmpLayouts != null) {
			// Layouts
			Element _iv_layouts_el = _in_doc_p.createElement("Layouts");
			_in_div_el_p.appendChild(_iv_layouts_el);
			
			// include XML also
			Element _iv_layoutsxml_el = _in_doc_p.createElement("XML");
			_iv_layouts_el.appendChild(_iv_layoutsxml_el);
			
			// list of hanging protocols
			Element _iv_hps_el = _in_doc_p.createElement("HPs");
			_iv_layoutsxml_el.appendChild(_iv_hps_el);
			
			for (String _key : tmpLayouts.keySet()) {
				
				// Layout keys starting with '~' are left out.
				if (_key.startsWith("~")) {
					continue;
				}
		
				// one more hpentry
				
				Element _hpentry_el = _in_doc_p.createElement("HP");
				_iv_hps_el.appendChild(_hpentry_el);
				
				//name
				
				Element _hpname_el = _in_doc_p.createElement("Name");
				_hpname_el.setTextContent(_key);
				_hpentry_el.appendChild(_hpname_el);
				
				//view protocol
			
				String _vp_s = tmpLayouts.get(_key);
				Element _hpview_el = _in_doc_p.createElement("State");
				_hpview_el.setTextContent(_vp_s);
	
				// include modality as child object
				
				boolean _has_modality_b = false;
				String _vptag = "modality[";
				
				// The modality is the text between "modality[" and the next "]", trimmed, with
				// spaces turned into commas: "modality[CT MR]" gives "CT,MR". Without it the
				// modality is "Default".
				int _imodality_i = _vp_s.indexOf(_vptag);
				Element _hpmodality_el = _in_doc_p.createElement("Modality");
				if (_imodality_i != -1) {
					String _tmpmodality = _vp_s.substring(_imodality_i);
					int _mod_end_i = _tmpmodality.indexOf("]");
					if (_mod_end_i != -1) {
						_hpmodality_el.setTextContent(_vp_s.substring(_imodality_i + _vptag.length(),_imodality_i + _mod_end_i).trim().replace(" ", ","));
						_has_modality_b = true;
					}
				}
				
				if (!_has_modality_b) {
					_hpmodality_el.setTextContent("Default");					
				}
				
				// Modality goes before State.
				_hpentry_el.appendChild(_hpmodality_el);
	
				_hpentry_el.appendChild(_hpview_el);
				
			}
		}
	
	}

	/** 
	 * 
	 * add the rules settings to the DOM root element specified
	 * 
	 */
	private void parseRulesSection(Document _in_doc_p, Element _in_div_el_p) {
		
		PropertyMap tmpRules = m_configSettings.get("Rules");
		if (tmpRules != null) {
			//hp learning enabled + data
			String _key = "HangingProtocolLearning";
			String _value = null;			
			if ((_value = tmpRules.get(_key)) != null) {
				// HangingProtocolLearning gets child I; Rules and Clusters get child S.
				addDoubleElement(_in_doc_p,_in_div_el_p, "I", _key, _value);
			}
			
			_key = "Rules";
			if ((_value = tmpRules.get(_key)) != null) {
				addDoubleElement(_in_doc_p,_in_div_el_p, "S", _key, _value);
			}
			
			_key = "Clusters";
			if ((_value = tmpRules.get(_key)) != null) {
				addDoubleElement(_in_doc_p,_in_div_el_p, "S", _key, _value);
			}
		}
	}

	/** 
	 * 
	 * add an element with a child node to the DOM root element specified
	 * 
	 */
	public void addDoubleElement(Document _in_doc_p, Element _in_div_el_p, String _child_name_p, String _parent_name_p, String _value_p) {
		
		// Builds parent, child and value as nested elements under the given element.
		Element _el = _in_doc_p.createElement(_parent_name_p);
		_in_div_el_p.appendChild(_el);
		
		// value
		Element _valueel = _in_doc_p.createElement(_child_name_p);
		_valueel.setTextContent(_value_p);
		_el.appendChild(_valueel);
	}

	/**
	 * Inner class for splitting up length-prefixed perspective items in one string
	 */
	class SettingParser {
		StringReader m_reader;
		String m_currentValue;
		boolean m_justParsed;

		SettingParser(String _in_source_p) throws NullPointerException {
			if (null == _in_source_p) {
				throw new NullPointerException();
			}
			m_reader = new StringReader(_in_source_p);
			m_currentValue = null;
			m_justParsed = false;
		}

		/**
		 * Reads one whole item ahead and keeps it for next(): the length digits up to the first
		 * space char, then exactly that many chars. False only at the very end of the input; input
		 * ending inside an item throws EOFException. Lengths count UTF-16 chars, matching
		 * String.length() in setMatchingRules.
		 */
		boolean hasNext() throws IOException {
			m_justParsed = true;
			m_currentValue = null;
			StringBuffer rules_sb = new StringBuffer(8);
			int temp_c = m_reader.read();
			if (temp_c == -1) {
				return false;
			}
			while (!Character.isSpaceChar(temp_c)) {
				rules_sb.append(Character.toChars(temp_c));
				if (-1 == (temp_c = m_reader.read())) {
					throw new EOFException();
				}
			}
			// A non-numeric length prefix throws NumberFormatException.
			int custom_length = Integer.parseInt(rules_sb.toString());
			StringBuffer tmpsb = new StringBuffer(custom_length + 64);
			for(int i=0;i<custom_length;++i){
				if (-1==(temp_c=m_reader.read())){
					throw new EOFException();
				}
				tmpsb.append(Character.toChars(temp_c));
			}
			m_currentValue = tmpsb.toString();
			return (m_currentValue!=null);
		}

		String next() throws IOException {
			// A next() without a preceding hasNext() reads the following item itself; after
			// hasNext() has returned false it yields null.
			if (!m_justParsed) {
				hasNext();
			}
			m_justParsed = false;
			return m_currentValue;
		}
	}

	/**
	 * Insertion order is kept, so blocks are written back in the order they were read or added.
	 */
	static class BlockMap extends LinkedHashMap<String, PropertyMap> {
		private static final long serialVersionUID = 1L;
	}
	
	public static class PropertyMap extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}

}
