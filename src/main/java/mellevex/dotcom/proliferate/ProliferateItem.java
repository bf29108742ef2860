package mellevex.dotcom.proliferate;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.http.RmiExecutable;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Operation parameters travel as Properties, so every value must be a string to survive encoding
 * into a task file.
 */
public abstract class ProliferateItem implements RmiExecutable
{
	private static final long serialVersionUID = 1L;
	public static final String RMICONTEXT = "rmiContext";
	
	protected Properties m_params = new Properties();	
	private RMISubstitute.RMIContext m_context;
	
	/**
	 * Gets the RMIContext restored from internal params, or a new empty one if there is none.
	 */
	public RMISubstitute.RMIContext getRmiContext() throws IMException, SQLException
	{
		// Decoded lazily once and cached. A decode failure is only logged and falls back to an
		// empty context, and that same object is returned on later calls.
		if (m_context == null)
		{
			if ( m_params.containsKey(RMICONTEXT) )
			{
				try {
					m_context = RMISubstitute.RMIContext.decodeContext( m_params.getProperty(RMICONTEXT));
				}
				catch (IOException e) {
					Helper.ERRORLOG("deserializing RMI context failed: " + Helper.toString(e));
				}
				catch (ClassNotFoundException e) {
					Helper.ERRORLOG("deserializing RMI context failed: " + Helper.toString(e));
				}
			}
			
			if (m_context == null)
				m_context = new RMISubstitute.RMIContext();
		}
		return m_context;
	}
	
	public void setParameter(String name, String value)
	{
		m_params.setProperty(name, value);
	}
	
	/**
	 * Reverses encodeParameters. The encoded text is the single argument that
	 * ProliferateTask.parseArguments accepts.
	 */
	static final void decodeParameters(String enc, Properties params) throws IOException
	{
		params.load(new StringReader(Helper.URLDecodeUTF8(enc)));
	}
	
	static final String encodeParameters(Properties params) throws IOException
	{
		StringWriter sw = new StringWriter();
		try {
			params.store(sw, null);		
			return Helper.URLEncodeUTF8(sw.getBuffer().toString());
		} finally {
			sw.close();
		}
	}
	
	String getEncodedParameters() throws IOException
	{
		return encodeParameters(m_params);
	}

	/** Sends this item to the peer given in the task parameters, without creating a new task on failure.
	 */
	public final int sendProliferateItem(Properties params, int taskNum, IMScriptContext scriptContext) throws IMException, SQLException 
	{
		// Task parameters override any set earlier. taskOnFailure is false so that a failing retry
		// does not write yet another task file.
		m_params.putAll(params);
		prepareForSending();
		
		String masterName = m_params.getProperty("PEER");
		return sendProliferateItem(getRmiContext(), masterName, false);
	}
	
	/**
	 * Sends an object to another host
	 * @param context the context the object is sent in
	 * @param destination the target host name/ip address
	 * @param taskOnFailure if set to true, and sending fails, a proliferation task file is created
	 * @return the send success code as returned by the remote call, 1 if the call failed
	 */
	protected final static int sendProliferateItem(RMISubstitute.RMIContext context, String destination, ProliferateItem item, boolean taskOnFailure)
	{
		// Any exception, including a remote result that is not an Integer, counts as failure code
		// 1. Every non-zero result is treated as a failure.
		int res = -1;
		try {
			res = (Integer)RMISubstitute.invokeThere(context, destination, item);
		}
		catch (Exception e) {
			Helper.ERRORLOG("Sending " + item.getClass().getName() + " to " + destination + " failed:" + Helper.toString(e));
			res=1;
		}
		if (res != 0 && taskOnFailure)
		{
			try {
				Helper.DEBUG("Creating task toward " + destination +", with params " + Helper.toString(item.m_params));
				Helper.debugTrace();
				
				// Saves the context in the params so the retried task resumes with the same set of
				// reached devices. This changes item.m_params.
				if (context != null)
					item.m_params.setProperty(RMICONTEXT, RMISubstitute.RMIContext.encodeContext(context));
				
				// A copy, because createTask writes PEER and PICLASS into the map it gets, and
				// those must not land in the item's own params.
				Properties paramsToSend = new Properties();
				paramsToSend.putAll(item.m_params);
				
				ProliferateTask.createTask(item.getClass().getName(), paramsToSend, destination);
			} catch (IOException e) {
				Helper.ERRORLOG("creating task file for proliferation ("+ item.getClass().getName() + " -> " + destination + ") failed: " + Helper.toString(e));
			}
		}
		else if (res != 0)
		{
			Helper.DEBUG("Skipped creating task toward " + destination +", with params " + Helper.toString(item.m_params));
		}
		return res;
	}
	
	private final int sendProliferateItem(RMISubstitute.RMIContext context, String destination, boolean taskOnFailure)
	{
		return sendProliferateItem(context, destination, this, taskOnFailure);
	}
	
	public void proliferateOnly()
	{
		proliferateOnly(new RMISubstitute.RMIContext());
	}
	
	/**
	 * Sends the operation to the parent and the children, except those already 
	 * referenced in context.
	 */
	public void proliferateOnly(RMISubstitute.RMIContext context)
	{
		prepareForSending();
		
		// Devices already in the context plus those sent to here. Each device gets at most one
		// send per call, and the context itself is not updated.
		Set devs = new HashSet();
		devs.addAll(context.getDevices());
		String devtypes = getDevTypesToCall();
		
		try {
			String parentID = DotcomConfig.selfParent();
			// 'P' selects the parent. 'C' selects the children, and 'H' selects them only when
			// this device is db-only.
			if (parentID != null && !devs.contains(parentID) && devtypes.indexOf('P') > -1)
			{
				Helper.DEBUG("Proliferating toward " + parentID + ", original source is " + Helper.toString(devs));
				sendProliferateItem(context, parentID, true);
				
				devs.add(parentID);
			}
			
			if (devtypes.indexOf('C') > -1
					|| (devtypes.indexOf('H') > -1 && DotcomConfig.selfDevice().isDbOnly())) {
				// send to all children not reached yet
				String childIDs[] = DotcomConfig.selfChildren();
				for (String childID : childIDs)
				{
					if (!devs.contains(childID))
					{
						Helper.DEBUG("Proliferating toward " + childID + ", original source is " + Helper.toString(devs));
						sendProliferateItem(context, childID, true); 
						
						devs.add(childID);
					}
				}
			}
		} catch (IMException e) {
			// An IMException stops the remaining sends, and it is only logged.
			Helper.ERRORLOG("Proliferation (" + getClass().getName() + ") failed: " + Helper.toString(e));
		}
	}
	
	/**
	 * Does the operation locally and proliferates only if the local operation was successfull.
	 * Does not create a task file in case of unsuccessful operation.
	 */
	public int run(RMISubstitute.RMIContext context)
	{
		Helper.DEBUG("run called, RMIContext is " + context);
		
		int res = runLocal();
		
		// A local failure returns its code and nothing is sent to peers.
		if (res != 0)
			return res;

		proliferateOnly(context);
		
		return 0;
	}
	
	/** Do any necessary transformation on the object's internals, prior to sending it to other peers */
	public abstract int prepareForSending();
	
	/** Runs the operation locally */
	public abstract int runLocal();
}
