/*
 * Runs the compactblobs.sh script found under CASES_HOME and compacts every blob whose name the
 * script prints on standard output, one name per line, through Herpa.compactBlob. parseArguments
 * only stores the task arguments. runCommand then builds the command line from the script path
 * plus those arguments, starts the process, copies its error stream to System.err and compacts
 * blobs while it reads the output. It returns 0 when the script exits with status 0, and 1 on a
 * nonzero status or on any exception.
 */
package cases;

import mellevex.dcprocessing.Herpa;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StreamRedirecter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class CompactBlobs extends IMScript
{
	/**
	 * Resolved once when the class is loaded, so a later change to CASES_HOME is not picked up.
	 */
	private static String CMD = IMEnvBase.getEnv("CASES_HOME")+"/compactblobs.sh";
	private String[] m_args = null;
	
	protected boolean parseArguments(String[] par, Properties props)
	{
		// Always succeeds; a null array makes runCommand run the script with no arguments.
		m_args = par;
		return true;
	}
	/** 
	 *  0 -> completed
	 *  1 -> error
	 */
	protected int runCommand( Properties cmdProps, int execTimeLimit, IMScriptContext context)
	{
		Process process = null;
		try {
			// Passing an envp array to Runtime.exec replaces the inherited environment, so the
			// script sees only HOME.
			String[] sysenv = {"HOME="+IMEnvBase.getEnv("HOME")};
			String[] args;
			// Example: arguments {"x","y"} give the command {CMD,"x","y"}.
			if (m_args!=null) {
				List l = new Vector();
				l.add(CMD);
				for (String a : m_args) {
					l.add(a);
				}
				args = (String[])l.toArray(new String[l.size()]);
			}else{
				args = new String[] {CMD};
			}
			process = Runtime.getRuntime().exec(args, sysenv);
	
			InputStream in = process.getInputStream();
	
			// Draining stderr on its own thread stops the child from blocking on a full error pipe
			// while this thread reads stdout.
			new StreamRedirecter(process.getErrorStream(),System.err).start();
			BufferedReader br = new BufferedReader( new InputStreamReader( in ));
			String line = br.readLine();		
	
			// each output line names a blob to compact
			while(line!=null) {
				// An exception from a single blob ends the loop and the method returns 1, so later
				// names are not processed.
				Herpa.compactBlob(line);
				
				line = br.readLine();
			}
			br.close();
			// A nonzero exit status of the script is an error.
			int exit = process.waitFor();
			process.destroy();
			
			return exit == 0 ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			Helper.defaultCatch(e);
		} finally {
			if (process != null) process.destroy();
		}
		return 1;
	}

}
