package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StreamRedirecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/** Parses a DICOM object by running the external herelo tool. */

public class DicomParser {
  String m_study;
  String m_file;
  String m_fileName;
  String m_processedDir;
  String m_cacheDir;
  DicomItem m_dataset    ;

  /**
   * Delegates with parsing on, so the dataset is read from the herelo output.
   */
  public DicomParser(String study, String file) throws NullPointerException {
    this(study, file, true);
  }

  /**
   * With does_parse false, m_dataset stays null: herelo then gets no -e flag and its output is not
   * read.
   */
  public DicomParser(String study, String file, boolean does_parse) throws NullPointerException {
    if (study == null)
      throw new NullPointerException("DicomParser: study cannot be null");
    if (file == null)
      throw new NullPointerException("DicomParser: file cannot be null");

    m_study = study;
    m_file = file;
    m_fileName = null;
    m_dataset = does_parse ? new DicomItem(true) : null;
    m_processedDir = null;
    m_cacheDir = null;
  }

  /**
   * This is for a plain file path. m_study stays null, so only parse() may be used and
   * parse(boolean, String) throws.
   */
  public DicomParser(String fileName) throws NullPointerException {
    if (fileName == null)
      throw new NullPointerException("DicomParser: fileName cannot be null");

    m_study = null;
    m_file = null;
    m_fileName = fileName;
    m_dataset = new DicomItem(true);
    m_processedDir = null;
    m_cacheDir = null;
  }

  /**
   * Files whose name starts with "PbR" get a single working dir under IMAGE_TMP and no cache dir.
   * All others get dot-prefixed dirs in both the study's processed and cache repositories. Returns
   * false, after logging, when any dir cannot be made.
   */
  boolean calcOutputDirNames(String tag) {
    if (m_file != null && m_file.startsWith("PbR")) {
      m_processedDir = IMEnvBase.getEnv("IMAGE_TMP") + "/" + tag;
      Helper.DEBUG("PROCESS", m_processedDir);
      m_cacheDir = null;
    }
    else {
      String procDir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED,m_study,false);
      String cacheDir = RepositoryHandler.createDirectory(RepositoryHandler.CACHE,m_study,false);
      if (procDir == null) {
        Helper.ERRORLOG("DicomParser.parse", "Study processed directory does not exist and could not be created: " + m_study);
        return false;
      }
      else if (cacheDir == null) {
        Helper.ERRORLOG("DicomParser.parse", "Study cache directory does not exist and could not be created: " + m_study);
        return false;
      }
      m_processedDir = procDir + "/." + tag;
      m_cacheDir = cacheDir + "/." + tag;
      
    }
    File procDir = new File(m_processedDir);
    if (!procDir.exists() && !procDir.mkdir()) {
      Helper.ERRORLOG("DicomParser.parse", "Working directory for study in processed repository could not be created: " + m_study);
      return false;
    }
    if (m_cacheDir != null) {
      File cacheDir = new File(m_cacheDir);
      if (!cacheDir.exists() && !cacheDir.mkdir()) {
	// Undoes the processed dir so a failure does not leave only half of the pair. File.delete has
	// no effect on a non-empty directory.
	procDir.delete(); // assuming it is empty
	Helper.ERRORLOG("DicomParser.parse", "Working directory for study in cache repository could not be created: " + m_study);
	return false;
      }
    }

    return true;
  }


  /**
   * Argument order: "-e" with "-d" or "-v", an optional "-c" cache target, the input file, then
   * the optional processed output path. Returns true only if reading and the exit status both
   * succeed.
   */
  boolean parseObject() throws IOException,InterruptedException {
    Vector cmds  = new Vector();
    String envs[]  = new String[1];

    cmds.add(IMEnvBase.getEnv("DCVIEWER_HOME")+"/herelo");
    if (m_dataset != null) {
      cmds.add("-e");
      cmds.add( m_processedDir == null ? "-d" : "-v");
    }
    if (m_cacheDir != null) {
      cmds.add("-c");
      cmds.add(m_cacheDir+"/"+m_file);
    }
    cmds.add(m_fileName); // the file to parse
    if (m_processedDir != null)
      cmds.add(m_processedDir+"/"+m_file);
    // A non-null envp replaces the whole environment, so herelo sees only CONF and inherits none
    // of this JVM's variables.
    envs[0] = "CONF="+IMEnvBase.getEnv("CONF");


    IMEnv.debugLog("DICOMPARSER: calling herelo " + cmds);
    Process p = null;
    
    p = Runtime.getRuntime().exec((String[])cmds.toArray(new String[0])
				  ,envs);
    
    // Drains stderr on its own thread so the tool cannot block on a full pipe while stdout is
    // being read.
    new StreamRedirecter(p.getErrorStream()).start();

    boolean haveRead = true;
    if ( m_dataset != null) {
      BufferedReader ins = null;
      try {
	ins   = new BufferedReader(new InputStreamReader(p.getInputStream()));
	// read the dataset from the tool's output before waiting for it
	haveRead = m_dataset.read( ins );
      }
      catch (Throwable wre) {  // can also be an AccessControlException
	if (ins != null)
	  ins.close(); // for sure
	// Kills the child before rethrowing so it does not outlive a failed read.
	p.destroy();
	throw new IOException("Dicomparser.java, error at herelo: "+Helper.throwable2String(wre));
      }
      if (ins!=null)
	ins.close();
    }

    int status = p.waitFor();  // collect the process in any case
    p.destroy();
    return haveRead && status == 0; // both reading and the tool must have succeeded
  } 


  /** parses the "DATA" repository's item.
      @param add_dotdir_to_tmp whether a new directory is wanted to be created in both the CACHE and PROC relative repositories or not
      @param dirname_insert prefix of the name of the working directories created
      @see calcOutputDirNames
   */
  public boolean parse(boolean add_dotdir_to_tmp, String dirname_insert) throws UnsupportedOperationException,IOException,InterruptedException {
    if (m_study == null)
      throw new UnsupportedOperationException("parse(boolean) can only be used when parsing objects in the DATA repository");

    String study_dir  = RepositoryHandler.getLocation(RepositoryHandler.DATA,m_study);

    String dcm_fname  = study_dir + "/"+m_file;

    if (! (new File(study_dir)).exists()) {
      Helper.ERRORLOG("DicomParser.parse", "Study directory does not exist: " + m_study);
      return false;
    }
    if (! (new File(dcm_fname)).exists()) {
      Helper.ERRORLOG("DicomParser.parse", "DICOM object does not exist: " + m_file);
      return false;
    }


    // Example: dirname_insert "view", millis 123456 and counter 7 give the tag "view_123456.7".
    // When false, the dirs keep their current values, which are null unless set earlier.
    if (add_dotdir_to_tmp)
      if (! calcOutputDirNames(dirname_insert+"_"+System.currentTimeMillis()+"."+Helper.getCounter()))
	return false;

    // Set only after both existence checks pass, so getFileName stays null when parse fails early.
    m_fileName = dcm_fname;
    return parseObject();
  }

  /** parses the file specified in the constructor as a raw file name (i.e. does not parse the "DATA" repository's item).
      In this case, neither the method nor any other one accessing the DATA repository is functional. */
  public boolean parse() throws IOException,InterruptedException {
    if (m_study != null)
      throw new UnsupportedOperationException("parse(String) can only be used when parsing objects not residing in the DATA repository");

    return parseObject();
  }

  /** returns the read dataset, if reading has been issued. */
  public DicomItem getDataset() { return m_dataset; }

  /** returns the complete file name of the dicom object read. */
  public String getFileName() { return m_fileName; }

  /** returns the study assigned to the parser */
  public String getStudy() { return m_study; }

  /** returns the file assigned to the parser */
  public String getFile() { return  m_file; }

  /** returns the dir inside the relative processed item's directory, where the object is currently processed by the parser */
  public String getProcessedDirectory() { return m_processedDir; }

  /** returns the dir inside the relative cache item's directory, where the object is currently processed by the parser */
  public String getCacheDirectory() { return m_cacheDir; }

  /** cleans up all the temporary directories and their contents. */
  public void cleanup() {
    // Fields are nulled, so a second cleanup does nothing.
    if (m_processedDir != null) {
      Helper.removeDirectoryRecursively(m_processedDir);
      m_processedDir = null;
    }
    if (m_cacheDir != null) {
      Helper.removeDirectoryRecursively(m_cacheDir);
      m_cacheDir = null;
    }
  }

}
