/*
 * Holds the device tree of a multi-server installation: a table of devices keyed by id, plus the
 * local server's own id and device. getConfig asks one shared static reader to check and load,
 * then returns its configuration. Loading fills the table, either from the serialized file or by
 * collecting from the local device and saving first. process then derives messageFlow.cfg and
 * per-device .info property files, rebuilding each only when the source file is newer. Most query
 * methods need m_devices and m_selfDevice already set by dcDeserialize or collect; they walk
 * parent and child links or the routes from getRouteTo.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class DotcomConfig extends DCSerializableObject implements Configuration {

    /**
     * The table entry for m_selfId. It stays null until dcDeserialize or collect sets it, and
     * process and the route queries dereference it directly.
     */
    DotcomDevice            m_selfDevice;
    /**
     * Cached by readSelfId on first use and never cleared, so later loads of this instance keep
     * the same id.
     */
    String                  m_selfId;
    /**
     * Keyed by device id and null until first filled. It may hold Device entries that are not
     * DotcomDevice; getDevice returns null for those.
     */
    Hashtable<String,Device>        m_devices = null;
    /**
     * Set by process: true only when a strict ancestor of the self device has a scheduler.
     */
    boolean m_hasSchedulerAbove;
    /**
     * Set by process from the HasHL7 key of the freshly derived messageFlow.cfg.
     */
    boolean m_hasHl7InEnterprise;
    /**
     * Built once when the class loads. process compares file.getPath() against this exact string,
     * so the same file given under a differently spelled path is ignored there.
     */
    public static final String DOTCOM_CONFIG_FILE = IMEnvBase.getEnv("CONF") + "/dotcom.jcfg";
	static DotcomConfigReader CONFIG_READER = new DotcomConfigReader(DOTCOM_CONFIG_FILE);
    /**
     * Every call triggers the reader's check-and-load before returning, and the cast assumes the
     * reader produces a DotcomConfig.
     */
    public static DotcomConfig getConfig() { 
    	CONFIG_READER.checkAndLoad();
    	return (DotcomConfig)CONFIG_READER.getConfiguration();
    }
    public static DotcomDevice selfDevice() throws IMException { return getConfig().getSelfDevice(); }
    public static String selfId() { return getConfig().getSelfId(); }
    public static String selfParent() throws IMException { return selfDevice().getParent(); }
    public static String[] selfChildren() throws IMException { return selfDevice().getChildren(); }
    /**
     * If the parent id is null or names no DotcomDevice, the lookup or the call on its result
     * throws NullPointerException, which is turned into false. The next two methods use the same
     * pattern.
     */
    public static boolean hasParentMultipleClusters() throws IMException {
    	try { return getConfig().getDevice(selfParent()).hasMultipleClusters(); }
    	catch (NullPointerException e){ return false; }
    }
    public static boolean isParentDbOnly() throws IMException {
    	try { return getConfig().getDevice(selfParent()).isDbOnly(); }
    	catch (NullPointerException e){ return false; }
    }
    public static boolean hasMultipleClusters() throws IMException {
    	try { return getConfig().getTopMostDevice().hasMultipleClusters(); }
    	catch (NullPointerException e){ return false; }
    }

    /**
     * The name given to m_dcName matches the DCRoot name that save and loadConfig use.
     */
    public DotcomConfig()
    {
        m_selfId = null;
        m_selfDevice = null;
        m_hasSchedulerAbove = false;
        m_hasHl7InEnterprise = false;
        m_dcName = "DotcomConfig";
    }

    /**
     * Writes one DeviceTable field holding each device's own serialized form. The self id is not
     * stored; dcDeserialize reads it again from serverid.cfg.
     */
    protected void dcSerialize(DCCompositeField config)
    {
        DCCompositeField tables = new DCCompositeField("DeviceTable");
        // The loop body is empty; each device's field is added in the update clause.
        for(Enumeration enumerator = m_devices.elements(); enumerator.hasMoreElements(); tables.addSubField(((Device)enumerator.nextElement()).dcSerialize()));
        config.addSubField(tables);
    }

    /**
     * Every top-level DeviceTable field replaces the table, so only the last one counts.
     * Afterwards three checks must pass: the table exists, the self id can be read, and the id
     * names a DotcomDevice.
     */
    protected void dcDeserialize(DCCompositeField config)
        throws DCException
    {
        DCField configElements[] = getSubFieldsFrom(config);
        for(int index = 0; index < configElements.length; index++)
            if("DeviceTable".equals(configElements[index].getName()))
            {
                m_devices = new Hashtable<String,Device>();
                DCField deviceFields[] = getSubFieldsFrom(configElements[index]);
                for(int deviceIndex = 0; deviceIndex < deviceFields.length; deviceIndex++)
                {
                    // A later field with a duplicate id overwrites the earlier device.
                    Device device = (Device)createDCSerializableObjectFrom(deviceFields[deviceIndex]);
                    m_devices.put(device.getId(), device);
                }

            }

        // Still null only when no DeviceTable field was present; an empty table passes this check.
        if(m_devices == null)
            throw new DCException("Dotcom Configuration contains no devices");
        if(!readSelfId())
            throw new DCException("Could not determine self server ID");
        m_selfDevice = getDevice(m_selfId);
        if(m_selfDevice == null)
            throw new DCException("Dotcom Configuration contains no device for Self ID");
    }

    /**
     * Rebuilds the tree starting from the self device, whose collect fills m_devices with the
     * devices it reaches. A null caller saves the result to the config file; with a caller,
     * nothing is written. A false return can leave the table partly filled.
     */
    public boolean collect(String caller)
        throws SQLException, IOException, IMException
    {
        if(!readSelfId())
            return false;
        // Clearing the existing table drops devices from any earlier collection.
        if(m_devices == null)
            m_devices = new Hashtable();
        else
            m_devices.clear();
        m_selfDevice = new DotcomDevice(m_selfId);
        m_devices.put(m_selfId, m_selfDevice);
        if(!m_selfDevice.collect(caller, m_devices))
            return false;
        if(caller == null)
            save();
        return true;
    }

    /**
     * True when the derived file is missing or not newer than the source. Source at 1000 ms and
     * derived at 1000 ms gives true (rebuild); derived at 1001 ms gives false.
     */
    private boolean needToCreateDerived(File source, String dstFilePath)
    {
        File dst = new File(dstFilePath);
        if(!dst.exists())
            return true;
        long dstLastModified = dst.lastModified();
        long srcLastModified = source.lastModified();
        return dstLastModified <= srcLastModified;
    }
    
    /**
     * Writes <id>.info containing only the flags that are true; an absent key means false. The
     * content goes to a separate temp file that is then renamed over the target. If the rename
     * fails, the temp file is deleted and the old file stays.
     */
    private void checkAndCreateDeviceInfo(File source, DotcomDevice device, File derivedDir) {
    	if (source==null || device==null) return;
    	
    	File derived = new File(derivedDir, device.getId()+".info");
        if(!needToCreateDerived(source, derived.getAbsolutePath()))
            return;
        
        IMProperties dip = new IMProperties();
        if (device.isDbOnly()) dip.setProperty("DbOnly", "true");
        if (device.hasMultipleClusters()) dip.setProperty("MultipleCluster", "true");
        if (device.hasScheduler()) dip.setProperty("HasScheduler", "true");
        IMProperties props = device.getHL7ServerSettings();
        // HL7 counts only when HL7_TOGGLE is exactly "on"; a missing toggle or any other value
        // adds no key.
        if (props!=null && "on".equals(props.getProperty("HL7_TOGGLE"))) {
        	dip.setProperty("HasHL7", "true");
        }
        props = device.getDICOMSettings();
        if (props!=null) {
        	String aeTitle = props.getProperty("AE_TITLE");
        	if (aeTitle!=null) {
        		dip.setProperty("AE_TITLE", aeTitle);
        	}
        }
        
        // The temp name adds the current time and Helper.getCounter() to the target path.
        File tmpFile = new File(derived.getAbsolutePath()+".tmp."+System.currentTimeMillis()+"."+Helper.getCounter());
        dip.recWrite(tmpFile.getPath(), "# Derived from var/conf/dotcom.jcfg\n");
		if (!tmpFile.renameTo(derived )) {
			tmpFile.delete();
		}
    	
    }

    /**
     * Entries that are not DotcomDevice are skipped; the files go under DICOM_VAR/devices.
     */
    private void checkAndCreateDeviceInfoFiles(File source) {
    	if (source==null) return;
    	File derivedParent = new File(IMEnvBase.getEnv("DICOM_VAR")+"/devices");
        for(Enumeration<Device> enumerator=m_devices.elements(); enumerator.hasMoreElements();){
        	Device device = enumerator.nextElement();
        	if (!(device instanceof DotcomDevice)) {
        		continue;
        	}
        	checkAndCreateDeviceInfo(source, (DotcomDevice)device, derivedParent);
        }
    }
    
    /**
     * Recursive search across the tree for a scheduler and an HL7 server, with flow as the
     * accumulator shared by every call. fromWhere is the id of the device the search came from, or
     * null at the start. Each call checks its own settings, then the parent, then the children.
     * DeviceTowardScheduler and DeviceTowardHL7 record the neighbour through which the item was
     * found.
     */
    void collectRISInfo(DotcomDevice device, String fromWhere, IMProperties flow) {
        // Seeded from flow, so a finding in an earlier branch stops the search at later calls.
        boolean hl7 = "true".equals(flow.getProperty("HasHL7"));
    	boolean scheduler = "true".equals(flow.getProperty("HasScheduler"));
    	{
    		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
    				+" (caller: "+fromWhere+")");
    	}
    	if ( hl7 && scheduler) {
    		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
    				+" Both HL7 and scheduler is already set");
        	return;
    	}
        // A multi-cluster device's own scheduler and HL7 settings are never checked, but the
        // search still continues through it to its parent and children.
        if (!device.hasMultipleClusters()) {
    		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
    				+" NOT multi-cluster");
        	// check this device for HL7 and Scheduler
        	if (!scheduler && device.hasScheduler()) {
        		flow.setProperty("HasScheduler", "true");
        		scheduler = true;
        		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
        				+" Scheduler found");
            }
            if (!hl7) {
            	IMProperties hl7Settings = device.getHL7ServerSettings();
            	if (hl7Settings!=null && "on".equals(hl7Settings.getProperty("HL7_TOGGLE"))) {
            		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
            				+" HL7 found");
            		hl7 = true;
            		flow.setProperty("HasHL7", "true");
            		{
            			// Only the value "yes" sets AlwaysSendCompletedMessage; otherwise the key
            			// is left unset.
            			if ("yes".equals(hl7Settings.getProperty("SEND_COMPLETED"))) {
                    		flow.setProperty("AlwaysSendCompletedMessage", "true");
            			}
						// A missing or non-numeric value makes parseInt throw, which leaves 0, and
						// negative values are clamped. So "30" gives "30", "-5" gives "0", and
						// absent gives "0".
						int n = 0;
            			try {
							n = Integer.parseInt(hl7Settings.getProperty("UPDATE_PATIENT_IN_STUDIES"));
							if ( n<0 ) { n = 0; }
						}
            			catch(Throwable ignored) { }
            			flow.setProperty("UpdatePatientInStudiesNewerThan", "" + n);
            		}
            	}
            }
        }
    	if ( hl7 && scheduler) {
    		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
    				+" Both HL7 and scheduler is already set [after local]");
        	return;
    	}
        {
        	String parent = device.getParent();
        	// Skipping the device we came from stops the search from bouncing between a child and
        	// its parent.
        	if (parent!=null && !parent.equals(fromWhere)) {
        		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
        				+" Checking parent '"+parent+"' for RIS devices ");
        		DotcomDevice parentDevice = getDevice(parent);
        		collectRISInfo(parentDevice, device.getId(), flow);
        		// The local flag is still false but flow now says true, so the parent's branch
        		// found it. Levels write this key from the deepest outward, so the last write
        		// comes from the start device and names its next hop. Example: self A, parent B,
        		// grandparent C with a scheduler. B writes C, then A overwrites it with B.
        		if ( !scheduler && "true".equals(flow.getProperty("HasScheduler")) ) {
        			flow.setProperty("DeviceTowardScheduler", parent);
            		scheduler = true;
            		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
        					+" Scheduler found at parent "+parent);
        		}
        		if ( !hl7 && "true".equals(flow.getProperty("HasHL7")) ) {
        			flow.setProperty("DeviceTowardHL7", parent);
            		hl7 = true;
            		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
        					+" HL7 found at parent "+parent);
        		}
        	}
        }
    	if ( hl7 && scheduler) {
    		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
    				+" Both HL7 and scheduler is already set [after parent]");
        	return;
    	}
        // When the search arrived from a child, no children are visited, so a search moving upward
        // keeps going up only.
        if (fromWhere!=null && device.isChild(fromWhere)) {
    		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
    				+" Called from child server, do not check at children");
        	// we came here from our child so don't check it's RIS devices
    	}
        else {
        	String[] children = device.getChildren();
        	if (children!=null) {
	        	for(String child:children) {
	        		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
	        				+" Checking child '"+child+"' for RIS devices ");
	        		collectRISInfo(getDevice(child), device.getId(), flow);
	        		if ( !scheduler && "true".equals(flow.getProperty("HasScheduler")) ) {
	        			flow.setProperty("DeviceTowardScheduler", child);
	            		scheduler = true;
	            		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
	        					+" Scheduler found at child "+child);
	        		}
	        		if ( !hl7 && "true".equals(flow.getProperty("HasHL7")) ) {
	        			flow.setProperty("DeviceTowardHL7", child);
	            		hl7 = true;
	            		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
	        					+" HL7 found at child "+child);
	        		}
	            	// Stops after the first child branch that completes both findings, leaving the
	            	// remaining children unvisited.
	            	if ( hl7 && scheduler) {
	            		IMEnv.debugLog("DotcomConfig::collectRISInfo() at "+device.getId()
	            				+" Both HL7 and scheduler is already set [after child]");
	                	return;
	            	}
	        	}
        	}
        }
    }
    
    /**
     * The search starts at the self device with no caller. Any exception is logged, and whatever
     * flow holds at that point is still written out.
     */
    private void checkAndCreateMessageFlow(File source) {
    	final String messageFlow = IMEnvBase.getEnv("IFACE_VAR")+"/messageFlow.cfg";
        if(!needToCreateDerived(source, messageFlow)) {
            return;
        }
        IMEnv.debugLog("DotcomConfig::process(): create messageFlow.cfg");
        IMProperties flow = new IMProperties();
        if (m_devices!=null) {
            IMEnv.debugLog("DotcomConfig::process(): devices != null");
        	try {
        		collectRISInfo(m_selfDevice, null, flow);
        	}
            catch (Throwable e) {
                IMEnv.debugLog("DotcomConfig::process() Exception: "+Helper.throwable2String(e));
            }
        }
        // Uses the same temp-file-then-rename step as the .info files.
        final File tmpFile = new File(messageFlow + ".tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
        flow.recWrite(tmpFile.getPath(), "# Derived from var/conf/dotcom.jcfg\n");
        if (!tmpFile.renameTo(new File(messageFlow))){
            tmpFile.delete();
        }
    }
    
	/**
	 * The order matters: messageFlow.cfg is rewritten before m_hasHl7InEnterprise reads HasHL7
	 * back from it, so the flag reflects the newly derived file.
	 */
	public void process(File file) {
		IMEnv.debugLog("DotcomConfig::process()");
    	if (!DOTCOM_CONFIG_FILE.equals(file.getPath())){
    		IMEnv.debugLog("DotcomConfig::process() NOT dotcom.jcfg");
    		return;
    	}
    	
    	checkAndCreateMessageFlow(file);

    	
    	{
    		boolean hasSchedulerAbove = false;
	        // If the self device has its own scheduler, the flag stays false, because only strict
	        // ancestors count.
	        if (!m_selfDevice.hasScheduler()){
	        	DotcomDevice upperDevice = m_selfDevice;
	        	do{
	        		String parentId = upperDevice.getParent();
	        		if (parentId==null) break;
	        		// The cast assumes every parent entry is a DotcomDevice.
	        		upperDevice = (DotcomDevice)m_devices.get(parentId);
	        		if (upperDevice.hasScheduler()){
	        			hasSchedulerAbove = true;
	        			break;
	        		}
	        	}while(true);
	        }
	        m_hasSchedulerAbove = hasSchedulerAbove;
	        m_hasHl7InEnterprise = "true".equals(IMEnv.getConfigProperty(
	        	IMEnvBase.getEnv("IFACE_VAR")+"/messageFlow.cfg", 
	        	"HasHL7"));
    	}
    	
    	checkAndCreateDeviceInfoFiles(file);

	}
    
	/**
	 * With no file on disk, collect(null) builds and saves the tree to DOTCOM_CONFIG_FILE. The
	 * state is then deserialized from file even after a collect, so memory always matches what is
	 * stored. That reload finds the new file only when file has that same path.
	 */
	public boolean loadConfig(File file)
	        throws SQLException, IOException, DCException, IMException {

		if(!file.exists()) {
			IMEnv.debugLog("Load collects dotcom structure");
			if (!collect(null)) {
				IMEnv.debugLog("DotcomConfig failed to collect dotcom structure");
				return false;
			}
		}
		final DCRoot dotcomConfigSerializable = new DCRoot("DotcomConfig");
		dotcomConfigSerializable.load(file);
		dcDeserialize(dotcomConfigSerializable);
		process(file);		
		return true;
	}

    /**
     * Logs each checked exception and returns false; unchecked exceptions are not caught here.
     */
    public boolean load(File file)
    {
        boolean success = false;
        try {
        	success = loadConfig(file);
        } catch (SQLException exception) {
            IMEnv.debugLog("SQLException caught while collecting dotcom structure " + exception.getMessage());
        } catch (IOException exception) {
            IMEnv.debugLog("IOException caught while collecting or loading dotcom structure " + exception.getMessage());
        } catch (DCException exception) {
            IMEnv.debugLog("DCException caught while loading dotcom configuration from " + file.getAbsolutePath() + " " + exception.getMessage());
        } catch (IMException exception) {
            IMEnv.debugLog("IMException caught while loading dotcom configuration from " + file.getAbsolutePath() + " " + exception.getMessage());
        }
        if(!success) {
        	return false;
        }
        return true;
    }

    /**
     * Always writes to DOTCOM_CONFIG_FILE, whichever file was loaded, then passes that path to
     * DotcomToolbox.proliferateFile.
     */
    public void save()
        throws IOException
    {
        DCRoot dotcomConfigSerializable = new DCRoot("DotcomConfig");
        dcSerialize(dotcomConfigSerializable);
        dotcomConfigSerializable.save(DOTCOM_CONFIG_FILE);
        DotcomToolbox.proliferateFile(DOTCOM_CONFIG_FILE);
    }

    /**
     * Returns null when no table exists, when the id is unknown, or when its entry is not a
     * DotcomDevice. A null id makes Hashtable.get throw NullPointerException.
     */
    public DotcomDevice getDevice(String id)
    {
        if(m_devices == null)
            return null;
        Object device = m_devices.get(id);
        if(device instanceof DotcomDevice)
            return (DotcomDevice)device;
        else
            return null;
    }
    
    /**
     * Like getDevice for the self id, but throws instead of returning null.
     */
    public DotcomDevice getSelfDevice() throws IMException {
    	DotcomDevice device = getDevice(m_selfId);
    	if ( device == null ) {
    		throw new IMException("EXCEPTION_CONFIGURATION_DOES_NOT_CONTAINS_INFO", true);
    	}
    	return device;
    }

    /**
     * The result of collect is ignored. resultWriter is used only when fromWhere is set; in that
     * case the remote view is written and flushed, and nothing is saved locally.
     */
    public static DotcomConfig reCollect(JspWriter resultWriter, String fromWhere)
        throws SQLException, IOException, IMException
    {
        DotcomConfig returnedDotcomConfig = new DotcomConfig();
        returnedDotcomConfig.collect(fromWhere);
        if(fromWhere != null)
        {
            DotcomDevice.writeRemoteConfig(resultWriter, returnedDotcomConfig.getSelfId(), returnedDotcomConfig.getDevices());
            resultWriter.flush();
        }
        return returnedDotcomConfig;
    }

    /**
     * Reads the id once and caches it; returns false while it cannot be found.
     */
    boolean readSelfId()
    {
        if(m_selfId != null)
            return true;
        else
            m_selfId = staticReadSelfID();
        return m_selfId != null;
    }

    /**
     * If serverid.cfg is missing, runs createselfid.sh with only HOME in its environment, then
     * reads the file. Returns null when SELF_SERVER_ID is absent.
     */
    public static String staticReadSelfID()
    {
        File serverIDFile = new File(IMEnvBase.getEnv("CONF") + "/serverid.cfg");
        if(!serverIDFile.exists())
        {
            String cmdStr[] = {
                IMEnvBase.getEnv("DOTCOM_HOME") + "/createselfid.sh"
            };
            String envp[] = {
                "HOME=" + IMEnvBase.getEnv("HOME")
            };
            Helper.runCommand(cmdStr, envp);
        }
        IMProperties serverIDProperties = new IMProperties();
        serverIDProperties.recRead(serverIDFile.getAbsolutePath());
        return serverIDProperties.getProperty("SELF_SERVER_ID");
    }

    public String getSelfId()
    {
        return m_selfId;
    }

    /**
     * Returns the field itself, so changes made by a caller alter this configuration.
     */
    public Map<String,Device> getDevices()
    {
        return m_devices;
    }
    
	/**
	 * The top of the route stack is the next hop. If the self device is DB-only, the leading hops
	 * that are its DB-only direct children are first popped and not counted. The remaining ids are
	 * then checked, skipping the destination itself, and the result is true as soon as any of them
	 * is DB-only. A destination with no route gives false.
	 */
	public boolean isDbOnlyServerOnRouteTo(String destination) throws IMException {
		Stack route = new Stack();
		if (!m_selfDevice.getRouteTo(destination, m_devices, route)){
			return false;
		}
		if (m_selfDevice.isDbOnly()){
			for (; !route.isEmpty(); route.pop()){
				String childId = (String)route.peek();
				if (!m_selfDevice.isChild(childId))
					break;
				DotcomDevice child = getDevice(childId);
				if (!child.isDbOnly())
					break;
			}

		}
		boolean hasDbOnlyServer = false;
		// Iteration runs from the bottom to the top of the stack; order does not matter for an
		// any-match.
		for (Iterator i = route.iterator(); i.hasNext() && !hasDbOnlyServer;) {
			String id = (String)i.next();
			Helper.DEBUG("isDbOnlyServerOnRouteTo", "Checking " + id + " on route to " + destination);
			if (destination.equals(id))
			{
				Helper.DEBUG("isDbOnlyServerOnRouteTo", " skipping " + id + " from checking");
				continue;
			}
			DotcomDevice device = getDevice(id);
			hasDbOnlyServer |= device.isDbOnly();
		}
		return hasDbOnlyServer;
	}

    /**
     * Lists non-DB-only devices whose Archive setting is "yes" or "readonly" (default "no") and
     * that are reachable without a DB-only hop, each prefixed with "@". Any exception while
     * handling a device, including a failed cast or null settings, skips just that device.
     */
    public Vector<String> getArchiveServers()
    {
        Vector results = new Vector();
        if(m_devices != null)
            for(Enumeration e = m_devices.elements(); e.hasMoreElements();)
                try
                {
                    DotcomDevice device = (DotcomDevice)e.nextElement();
                    if(!device.isDbOnly())
                    {
                        IMProperties archiveSettings = device.getArchiveSettings();
                        String archive = archiveSettings.getProperty("Archive", "no");
                        if(("yes".equals(archive) || "readonly".equals(archive)) && !isDbOnlyServerOnRouteTo(device.getId()))
                            results.add("@" + device.getId());
                    }
                }
                catch(Throwable throwable) { }
        return results;
    }

	/**
	 * Lists ids of non-DB-only devices that are not archives and do not delete. Each qualifying
	 * device is included if it is an ancestor of the self device, and the self device is included
	 * too when containsItself is true. There is no try here, so exceptions reach the caller.
	 */
	public Vector<String> getEnterpriseArchives(boolean containsItself)
    {
        Vector<String> enterpriseArchives = new Vector();
        if(m_devices != null)
        {
            Enumeration e = m_devices.elements();
            do
            {
                if(!e.hasMoreElements())
                    break;
                Device d = (Device)e.nextElement();
                if(d instanceof DotcomDevice)
                {
                    DotcomDevice device = (DotcomDevice)d;
                    if(!device.isDbOnly())
                    {
                    	IMProperties limitSettings = device.getLimitSettings();
                        if(limitSettings == null)
                        	limitSettings = new IMProperties();
                        String archive = "no";
                    	IMProperties archiveSettings = device.getArchiveSettings();
                    	if (archiveSettings!=null)
                    			archive = archiveSettings.getProperty("Archive", "no");
                        // With Archive absent ("no") and NO_DELETE absent ("true"), a device
                        // qualifies. Archive "readonly" with NO_DELETE "false" is excluded. The
                        // first test is implied by the second.
                        if(!"yes".equals(archive) && ("no".equals(archive) || "readonly".equals(archive)) && "true".equals(limitSettings.getProperty("NO_DELETE", "true")))
                            if(containsItself && m_selfId.equals(device.getId()))
                                enterpriseArchives.add(device.getId());
                            else
                            if(isAbove(m_selfDevice, device))
                                enterpriseArchives.add(device.getId());
                    }
                }
            } while(true);
        }
        return enterpriseArchives;
    }

    /**
     * Each entry has the form "<name>@<deviceId>". Devices that are DB-only or reached through a
     * DB-only server are left out.
     */
    public Vector<String> getQRDevices(boolean strict)
    {
        Vector<String> results = new Vector();
        if(m_devices != null)
            for(Enumeration e = m_devices.elements(); e.hasMoreElements();)
                try
                {
                    DotcomDevice device = (DotcomDevice)e.nextElement();
                    if(!device.isDbOnly() && !isDbOnlyServerOnRouteTo(device.getId()))
                    {
                        String qrDevices[] = device.getQRDevices(strict);
                        if(qrDevices != null)
                        {
                            for(int index = 0; index < qrDevices.length; index++)
                                results.add(qrDevices[index] + "@" + device.getId());

                        }
                    }
                }
                catch(Throwable throwable) { }
        return results;
    }

	/**
	 * Collects AE titles of "StrP" interfaces whose device id names no DotcomDevice in the
	 * configuration returned by getConfig(), which may not be this instance. The TreeSet removes
	 * duplicates and returns the titles sorted.
	 */
	public String[] getMoveTargetDevices()
    {
        TreeSet result = new TreeSet();
        if(m_devices != null)
            for(Enumeration e = m_devices.elements(); e.hasMoreElements();)
                try
                {
                	DotcomDevice device = (DotcomDevice)e.nextElement();
                    if(!device.isDbOnly() && !isDbOnlyServerOnRouteTo(device.getId()))
                    {
                        DicomInterface interfaces[] = device.getInterfacesSupporting("StrP");
                        if(interfaces != null)
                        {
                            for(int index = 0; index < interfaces.length; index++)
                            {
                                String devId = interfaces[index].getDevice();
                                if(null == getConfig().getDevice(devId))
                                    result.add(interfaces[index].getAETitle());
                            }

                        }
                    }
                }
                catch(Throwable throwable) { }
        return (String[])result.toArray(new String[0]);
    }

    /**
     * Returns the nearest non-DB-only descendants of server, passing through DB-only children, and
     * omits amIparent. Example: S has a DB-only child D, and D has children H1 and H2; the result
     * is [H1, H2]. An unknown server gives an empty list.
     */
    public List<String> getHubs(String server, String amIparent)
    {
        List<String> result = new ArrayList<String>();
        DotcomDevice deviceInfo = getDevice(server);
        if(deviceInfo == null)
            return result;
        String children[] = deviceInfo.getChildren();
        for(int index = 0; index < children.length; index++)
        {
            String dev = children[index];
            DotcomDevice devInfo = getDevice(dev);
            if(amIparent.equals(devInfo.getId()))
                continue;
            if(devInfo.isDbOnly())
                result.addAll(getHubs(dev, amIparent));
            else
                result.add(dev);
        }

        return result;
    }

    /**
     * Lists ids in the table's iteration order. When allowRemoveFirst is set, the top-most device
     * is written as "" in its place. If that device cannot be found, no entry is blanked.
     */
    public String[] getServers(boolean allowRemoveFirst)
    {
        DotcomDevice rootDevice;
        try {
            rootDevice = getTopMostDevice();
        } catch(IMException exception){
            rootDevice = null;
        }
        Vector<String> servers = new Vector<String>();
        if(m_devices != null) {
            for(Enumeration<Device> e=m_devices.elements(); e.hasMoreElements();){
                try {
                    DotcomDevice device = (DotcomDevice)e.nextElement();
                    if(allowRemoveFirst && device.equals(rootDevice)) {
                        servers.add("");
                        continue;
                    }
                    servers.add(device.getId());
                } catch(Throwable throwable) { }
            }
        }
        return servers.toArray(new String[0]);
    }
    
	/**
	 * Builds a preorder list: devId first, then each child's subtree in the order of getChildren.
	 */
	public List<String> getSubtree(String devId){
		List<String> subTree = new ArrayList<String>();
		subTree.add(devId);
		DotcomDevice deviceInfo = getDevice(devId);
		String[] children = deviceInfo.getChildren();
		for(int index=0; index < children.length; index++)
		{
			String dev = children[index];
			List<String> subSubTree = getSubtree(dev);
			subTree.addAll(subSubTree);
		}
		return subTree;
	}

    /**
     * Unlike the other lists, the device's own DB-only flag is not checked here; only the route
     * is. Returns null rather than an empty array when no device has HL7 on.
     */
    public String[] getHl7Servers()
    {
        Vector result = new Vector();
        if(m_devices != null)
            for(Enumeration e = m_devices.elements(); e.hasMoreElements();)
                try
                {
                	DotcomDevice device = (DotcomDevice)e.nextElement();
                    if(!isDbOnlyServerOnRouteTo(device.getId()))
                    {
                        IMProperties settings = device.getHL7ServerSettings();
                        if(settings != null && "on".equals(settings.getProperty("HL7_TOGGLE", "off")))
                            result.add(device.getId());
                    }
                }
                catch(Throwable throwable) { }
        if(result.isEmpty())
            return null;
        else
            return (String[])result.toArray(new String[0]);
    }

    /**
     * Resolves the next-hop id from getServerNameTowards to its device; returns null if there is
     * none.
     */
    public DotcomDevice getServerTowards(String dest)
        throws IMException
    {
        String serverName = getServerNameTowards(dest);
        if(serverName == null)
            return null;
        else
            return getDevice(serverName);
    }

    /**
     * Returns the top of the route stack, which is the next hop. Returns null when there is no
     * self device, no route, or an empty route.
     */
    public String getServerNameTowards(String dest) throws IMException {
        if(m_selfDevice == null) {
            IMEnv.debugLog("getServerNameTowards() selfDevice is null");
            return null;
        }
        Stack<String> route = new Stack<String>();
        if(!m_selfDevice.getRouteTo(dest, m_devices, route)) {
            return null;
        }
        if(route.empty()) {
            return null;
        }
        String nextServer = route.pop();
        return nextServer;
    }

    /**
     * Follows parent links to the root. A parent id with no DotcomDevice makes the next step throw
     * NullPointerException, which the static helpers above turn into false.
     */
    public DotcomDevice getTopMostDevice()
        throws IMException
    {
        if(m_selfDevice == null)
            throw new IMException("Self device is null");
        DotcomDevice currentDevice = m_selfDevice;
        for(; currentDevice.getParent() != null; currentDevice = getDevice(currentDevice.getParent()));
        return currentDevice;
    }
    
	/**
	 * Example: self S has parent P, and P's parent G has multiple clusters. P's parent is
	 * multi-cluster, so P is returned.
	 */
	public DotcomDevice getTopMostDeviceInSingleEnterprise()
        throws IMException
    {
        if(m_selfDevice == null)
            throw new IMException("Self device is null");
        DotcomDevice currentDevice = m_selfDevice;
		// The walk climbs until the current device's parent has multiple clusters or the top is reached.
		for (; currentDevice.getParent()!=null && !getDevice(currentDevice.getParent()).hasMultipleClusters(); 
				currentDevice=getDevice(currentDevice.getParent()) ) {}
        return currentDevice;
    }

    /**
     * Prints devices in table order, then the tree from the root with the self id passed to
     * printTree. Needs m_devices to be non-null.
     */
    public void print(Writer out)
        throws IOException, IMException
    {
        out.write("Self ID: " + m_selfId + "\n");
        out.write("Devices:\n");
        for(Enumeration devices = m_devices.elements(); devices.hasMoreElements(); ((Device)devices.nextElement()).print(out));
        out.write("Tree:\n");
        if(m_selfDevice == null)
            out.write("ERROR: Self Device is NULL\n");
        else
        {
            DotcomDevice topDevice = m_selfDevice;
            for(; topDevice.getParent() != null; topDevice = getDevice(topDevice.getParent()));
            topDevice.printTree(out, m_devices, m_selfId, 0);
        }
    }

    /**
     * The boolean from getRouteTo is ignored. If the origin id is not already in the stack, it is
     * pushed on top, so the returned route always contains from.
     */
    public Stack<String> getRoute(DotcomDevice from, DotcomDevice to)
        throws IMException{
        Stack<String> routingStack = new Stack<String>();
        from.getRouteTo(to.getId(), m_devices, routingStack);
        if(!routingStack.contains(from.getId()))
            routingStack.push(from.getId());
        return routingStack;
    }

	public boolean hasSchedulerAbove() {
		return m_hasSchedulerAbove;
	}

	public boolean hasHl7InEnterprise() {
		return m_hasHl7InEnterprise;
	}
	
	/**
	 * True only if upperDevice is a strict ancestor of device, matched by id and checked one
	 * parent per recursive step. A root device gives false.
	 */
	public boolean isAbove(DotcomDevice device, DotcomDevice upperDevice) {
		String upperId = upperDevice.getId();
		String deviceParentId = device.getParent();
		if (deviceParentId==null) return false;
		if (deviceParentId.equals(upperId)) return true;
		return isAbove(getDevice(deviceParentId), upperDevice);
	}

	/**
	 * Computed once per instance and then reused, so later changes to settings are not seen.
	 */
	MultihubDeleteMode m_multihubDeleteMode=null;
	/**
	 * Walks from the self device toward the root, and the first device whose MultihubDeleteMode
	 * setting converts to a mode wins. A device whose settings throw is skipped. If no device
	 * yields a mode, OBSOLETE is used.
	 */
	MultihubDeleteMode getMultihubDeleteMode() throws IMException {
		if (m_multihubDeleteMode==null) {
			DotcomDevice currDevice = getSelfDevice();
			while (currDevice!=null) {
				try {
					String currSetting = currDevice.getProcessModeSettings().getProperty("MultihubDeleteMode");
					m_multihubDeleteMode = MultihubDeleteMode.settingToMode(currSetting, null);
					if (m_multihubDeleteMode!=null) break;
				}
				catch(Throwable ignored){}
				String currId = currDevice.getParent();
				currDevice = currId==null?null:getDevice(currId);
			}
			if (m_multihubDeleteMode==null) {
				m_multihubDeleteMode = MultihubDeleteMode.OBSOLETE;
			}
		}
		return m_multihubDeleteMode;
	}
}
