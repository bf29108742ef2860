package mellevex.dotcom.proliferate;

import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/** Task that sends a proliferation item to a peer. */
public class ProliferateTask extends IMNetScript
{
	public static final String PEER = "PEER";
	public static final String PICLASS = "PICLASS";

	/** get the peer to send the item to */
	protected String getPeer(Properties params) { return params.getProperty(PEER); }

	/** @return true if parsing went OK */
	protected boolean parseArguments(String arguments[], Properties  params)
	{
	  // Exactly one argument is accepted: the encoded parameter string.
	  if (arguments.length != 1) {
	    Helper.ERRORLOG("Incorrect argument list passed to "+ this.getClass().getName() + ": "+Helper.toString(arguments));
	    return false;
	  }
	  try {
		  ProliferateItem.decodeParameters(arguments[0], params);
	  } catch (IOException e) {
		  Helper.ERRORLOG("Incorrect argument list passed to "+ this.getClass().getName() + ": "+Helper.toString(arguments));
		  return false;
	  }
	  
	  return true;
	}

	
	/** Instantiates the proliferation item class given in the parameters and sends it to the peer. */
	protected int runCommand(Properties params, int taskNum, IMScriptContext scriptContext) {
		try {
			// PICLASS must name a ProliferateItem subclass that has a no-argument constructor. Any
			// failure becomes an unchecked exception.
			ProliferateItem o = (ProliferateItem) Class.forName(params.getProperty(PICLASS)).getDeclaredConstructor().newInstance(); 
			return o.sendProliferateItem(params, taskNum, scriptContext);
		} catch (Exception e) {
			throw new RuntimeException(Helper.throwable2String(e));
		}
	}

	
	
	/**Creates a proliferation task file */
	public final static void createTask(String itemClassName, Properties p, String masterID) throws IOException
	{
		// Overwrites PEER and PICLASS in the map passed in. itemClassName is the value later loaded
		// with Class.forName.
		p.setProperty(PEER, masterID);
		p.setProperty(PICLASS, itemClassName);
	   
		// The task command is this class's name followed by the encoded parameters.
		CreateTaskFile.createTaskFileNative( "PROLIFERATE", ProliferateTask.class.getName() + " " + ProliferateItem.encodeParameters(p), "class");
	}

}
