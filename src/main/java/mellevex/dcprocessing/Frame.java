/*
 * Turns a frame request, given either as a request path or as study, object and frame parts, into
 * a cached image file, and builds that file on demand from a DICOM object. A request is split into
 * study, object, frame, size, qualifier and extension. checkAndCreateImage then reads the frame's
 * line from the object's .desc file and makes sure a base .raw file exists, using herelo or a
 * resample run. It then runs the external process, gwav or dspiht/sphopt tools to write the
 * target. Lock files under LOCK_VAR serialize work: one per target file for the whole build, and
 * one per study object around desc reading and base raw creation. checkAndReadDesc must run before
 * the size, color and compression helpers, which read the fields it fills.
 */
package mellevex.dcprocessing;

import mellevex.dicom.DicomParser;
import mellevex.dicom.RegisterDicomFile;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each instance serves one request: init or the parts constructor fixes all paths, and the desc
 * fields are filled once and then reused by every later step.
 */
public class Frame
{
    /**
     * Age after which needProcess treats a cached file as stale when m_reprocess is set.
     */
    static final long REPROCESS_LIMIT_MSEC = 300000; /* 5 minutes */
    /**
     * Full path of the target image; both init and the parts constructor make it a path under the
     * processed or cache study directory.
     */
    String m_imageFileName;
    String m_procStudyDir ="";
    String m_cacheStudyDir ="";
    String m_imageStudy;
    String m_imageObject;
    String m_imageFrame;
    String m_imageNameFrame;
    /**
     * Requested size as "WxH" text, or empty; its numbers are mirrored in the two int fields,
     * which stay 0 when the text has no 'x'.
     */
    String m_imageSize;
    int m_nImageSizeX, m_nImageSizeY;
    /**
     * One of "t", "w", "r", "r" followed by a report number, or empty; its first letter picks the
     * thumbnail quality setting, the window and level taken from the desc, or report rendering.
     */
    String m_imageQualifier;
    String m_imageExtension;

    /**
     * Filled from one space-separated line of the .desc file in this field order; a null m_descNum
     * means the line has not been read yet.
     */
    String m_descNum;
    String m_descClm;
    String m_descRow;
    String m_descInterleave;
    String m_descDepth;
    String m_descActual;
    String m_descIntercept;
    String m_descSlope;
    String m_descWindow;
    String m_descLevel;
    String m_descPixSpacX;
    String m_descPixSpacY;
    /**
     * Counter value used to name this instance's intermediate resample file in TMP.
     */
    String m_pid;
    Syslog m_logger;
    /**
     * When set, needProcess also rebuilds files older than REPROCESS_LIMIT_MSEC, not only empty or
     * missing ones.
     */
    boolean m_reprocess;

    /**
     * Resets every field, parses the request, creates both study directories and prefixes the file
     * name with one of them. The logger is built before parsePathInfo because that method's
     * failure branch logs through it.
     */
    public void
    init(String pathInfo, boolean reprocess)
     throws Exception
    {
      m_reprocess = reprocess;

      // An empty path has no '/', so parsePathInfo rejects it as a bad request.
      if (pathInfo == null)
      {
       pathInfo = "";
      }
      m_imageStudy = "";
      m_imageFileName = "";
      m_imageObject = "";
      m_imageFrame = "";
      m_imageNameFrame = "";
      m_imageSize = "";
      m_nImageSizeX = 0;
      m_nImageSizeY = 0;
      m_imageQualifier = "";
      m_imageExtension = "";
      m_descNum = null;
      m_descClm = null;
      m_descRow = null;
      m_descInterleave = null;
      m_descDepth = null;
      m_descActual = null;
      m_descIntercept = null;
      m_descSlope = null;
      m_descWindow = null;
      m_descLevel = null;
      m_descPixSpacX = null;
      m_descPixSpacY = null;
      m_pid = String.valueOf( Helper.getCounter() );
      m_logger =
       new Syslog( "frame", 
                   0, 
                   IMEnvBase.getEnv( "LOG_FACILITY" ) );
      parsePathInfo( pathInfo );
      m_procStudyDir = RepositoryHandler.createDirectory
       ( RepositoryHandler.PROCESSED, 
         m_imageStudy,
         false );
      m_cacheStudyDir = RepositoryHandler.createDirectory
      ( RepositoryHandler.CACHE, 
        m_imageStudy,
        false );
      
      // Example: "1.2.3/IMG_1.128x128t.jpg" goes to the processed directory, while
      // "1.2.3/IMG_1.128x128t.raw" and "1.2.3/IMG_1.jpg" go to the cache directory.
      if ( ( m_imageQualifier.equals( "t" ) ) &&
           (!"raw".equals( m_imageExtension ) ))
       m_imageFileName = m_procStudyDir + "/" + m_imageFileName;
      else
       m_imageFileName = m_cacheStudyDir + "/" + m_imageFileName;
    }

    /** Builds the cache file name of a frame from its parts.
     */
    public
    Frame( String studyUID, 
           String fileName, 
           int frameNumber, 
           String extension,
           String qualifier, String imageSize, int reportNum )
     throws Exception
    {
     // Unlike init, this path never parses a request string and always targets the cache
     // directory, thumbnails included.
     this.m_reprocess = false;
     this.m_imageStudy = studyUID;
     this.m_imageObject = fileName;
     this.m_imageFrame = "" + frameNumber;
     this.m_imageNameFrame = m_imageObject + "_" + m_imageFrame;

     this.m_imageSize = "";
     this.m_nImageSizeX = 0;
     this.m_nImageSizeY = 0;
     // setImageSize runs before m_imageQualifier is assigned, so its early return for a bare "r"
     // cannot fire here; a size without 'x' is kept as text with both numbers at 0.
     if ( imageSize != null )
      setImageSize( imageSize );

     // A report qualifier gets its number appended, so "r" with reportNum 2 becomes "r2"; other
     // qualifiers ignore reportNum.
     if ( "r".equals( qualifier ) )
      qualifier = qualifier + reportNum;
     this.m_imageQualifier = qualifier;
     this.m_imageExtension = extension;
     this.m_descNum = null;
     this.m_descClm = null;
     this.m_descRow = null;
     this.m_descInterleave = null;
     this.m_descDepth = null;
     this.m_descActual = null;
     this.m_descIntercept = null;
     this.m_descSlope = null;
     this.m_descWindow = null;
     this.m_descLevel = null;
     this.m_descPixSpacX = null;
     this.m_descPixSpacY = null;
     this.m_pid = String.valueOf( Helper.getCounter() );
     this.m_logger  =
      new Syslog( "frame", 
		  0, 
		  IMEnvBase.getEnv( "LOG_FACILITY" ) );
     m_logger.syslog( 7, 
                      "Image Size for [" + m_imageObject + "]: [" + 
                      m_imageSize + "; " + m_nImageSizeX + 
                      "x" + m_nImageSizeY + "]" );

     this.m_procStudyDir = RepositoryHandler.createDirectory
      ( RepositoryHandler.PROCESSED, 
        m_imageStudy,
        false );
     this.m_cacheStudyDir = RepositoryHandler.createDirectory
      ( RepositoryHandler.CACHE, 
        m_imageStudy,
        false );
     
     // Example: object "IMG", frame 2, size "256x256", qualifier "t", extension "jpg" gives
     // cache/IMG_2.256x256t.jpg; with no size and qualifier "r3" it gives cache/IMG_2.r3.jpg, the
     // dot coming before the qualifier.
     this.m_imageFileName = m_cacheStudyDir + "/" + m_imageNameFrame;
     if ( !"".equals( m_imageSize ) )
      m_imageFileName = m_imageFileName + "." + m_imageSize;
     if ( !"".equals( m_imageQualifier ) )
      m_imageFileName = m_imageFileName + ( "".equals( m_imageSize ) ? 
                                            "." : "" ) + m_imageQualifier;
     m_imageFileName = m_imageFileName + "." + m_imageExtension;
    }

    /**
     * Parses a request of the form study/object_frame.ext or study/object_frame.sizequalifier.ext,
     * with reprocess off.
     */
    public
    Frame( String pathInfo )
     throws Exception
    {
      init( pathInfo, false );
    }

    /**
     * Same request parsing, but reprocess makes needProcess also rebuild stale cache files.
     */
    public
    Frame( String pathInfo, boolean reprocess )
     throws Exception
    {
      init( pathInfo, reprocess );
    }

    public String
    getImageFileName()
    { return( m_imageFileName ); }

    /**
     * Splits "WxH" at the first 'x', so "512x256" gives 512 and 256. A bare "r" qualifier drops
     * the size and leaves m_imageSize empty. Non-numeric parts throw NumberFormatException to the
     * caller.
     */
    void
    setImageSize( String imageSize )
    {
     if ( "r".equals( m_imageQualifier ) )
      return;
     this.m_imageSize = imageSize;
     int xPos;
     if ((xPos = this.m_imageSize.indexOf( "x" )) != -1)
     {
      this.m_nImageSizeX = Integer.parseInt( this.m_imageSize.substring( 0, xPos ) );
      this.m_nImageSizeY = Integer.parseInt( this.m_imageSize.substring( xPos + 1 ) );
     }
    }

    /**
     * Cuts the request with successive indexOf calls. The study is the text before the first '/',
     * the object the text before the first '_', and the frame the text before the next '.'. The
     * rest is split at its next '.' into size-plus-qualifier and extension. A missing separator
     * makes substring throw, and the catch logs the request and reports "Bad Frame Request".
     */
    void
    parsePathInfo( String pathInfo )
     throws Exception
    {
	try
	{
	    String cPathInfo = pathInfo;
	    String imageSize;
	    int qualPos;
	    int slashPos = cPathInfo.indexOf( "/" );
	    m_imageStudy = cPathInfo.substring( 0, slashPos );
	    String fileName = cPathInfo.substring( slashPos + 1 );
	    // one folder level: the study and the file stay inside the repositories
	    if (fileName.indexOf( "/" ) != -1 || m_imageStudy.equals( "." ) || m_imageStudy.equals( ".." ))
		throw new Exception( "Bad Frame Request" );
	    // Only the bare file name is kept here; init adds the directory afterwards.
	    m_imageFileName = fileName;
	    // The split is at the first '_', so an object name that itself contains '_' ends at that
	    // character.
	    int frameNumPos = fileName.indexOf( "_" );
	    m_imageObject = fileName.substring( 0 , frameNumPos );
	    String frameAndRest = fileName.substring( frameNumPos + 1 );
	    // Example "IMG_2.jpg": frameAndRest is "2.jpg", giving frame "2" and leaving "jpg", which
	    // has no further dot and becomes the whole extension.
	    int dotPos = frameAndRest.indexOf( "." );
	    m_imageFrame = frameAndRest.substring( 0, dotPos );
	    String sizeAndExtension = frameAndRest.substring( dotPos + 1 );
	    m_imageNameFrame = m_imageObject + "_" + m_imageFrame;
	    // okay.... now look for image size and qualifier..
	    dotPos = sizeAndExtension.indexOf( "." );
	    if (dotPos == -1) 
	    {
		/* no image size/qualifier; file extension follows immediately */
		m_imageExtension = sizeAndExtension;
		return;
	    }
	    // Everything after the second dot is the extension, so a dotted extension stays intact.
	    m_imageExtension = sizeAndExtension.substring( dotPos + 1 );
	    imageSize = sizeAndExtension.substring( 0, dotPos );
	    /* if last char is "t", "r", or "w",
	     * then we have a qualified request */
	    if (imageSize.endsWith("w") ||
		imageSize.endsWith("t") ||
		imageSize.endsWith("r"))
	    {
		// Example: "256x256t" gives qualifier "t" and size "256x256"; a lone "t" gives an empty
		// size.
		qualPos = imageSize.length() - 1;
		m_imageQualifier = imageSize.substring( qualPos );
		imageSize = imageSize.substring( 0, qualPos );
	    } 
	    else if (-1 != (qualPos = imageSize.indexOf( "r" )))
	    {
		// A numbered report qualifier such as "512x512r2" ends in a digit, so the first 'r' marks
		// where qualifier "r2" starts and size "512x512" ends.
		m_imageQualifier = imageSize.substring( qualPos );
		imageSize = imageSize.substring( 0, qualPos );
	    }
	    // Runs after the qualifier is set, so a bare "r" qualifier makes setImageSize drop the
	    // size.
	    setImageSize( imageSize );
	} 
	catch (Throwable t)
	{
	    m_logger.syslog( 3,
			     "Bad Frame Request [" + pathInfo + "]" );
	    throw new Exception( "Bad Frame Request" );
	}
    }

	public String
	    getImageQualifier()
	{
	    return m_imageQualifier;
	}

	/**
	 * Runs DicomParser on this study object and then has RegisterDicomFile move the parser's
	 * temporary outputs to their destinations. It is called whenever the .desc file or a needed
	 * base .raw file is missing.
	 */
	void 
	    herelo()
	    throws Exception
	{
	    DicomParser dp =
		new DicomParser ( m_imageStudy, m_imageObject, 
				  false );
	    dp.parse(true, "frame");
	    RegisterDicomFile.moveImageTempsToDests( dp );
	}

    /**
     * Loads the frame's desc line once per instance; a non-null m_descNum short-circuits with
     * false. The .desc file is looked for in the processed area, then moved in from the cache
     * area. Only when both are missing is herelo run, and only then is true returned. Exceptions
     * from herelo escape without the wrapping below, because herelo runs outside the try.
     */
    public boolean
    checkAndReadDesc()
     throws Exception
    {
     if ( m_descNum != null )
      return false;
	 
     boolean dicomParsed = false;
     String descFileName = 
       m_procStudyDir + "/" + m_imageObject + ".desc";
     File descFile = new File( descFileName );
     if ( !descFile.exists() )
     {
      // desc file not found. See if is dropped in cache area.
      File cacheDescFile = 
       new File( m_cacheStudyDir + "/" + m_imageObject + ".desc" );
      if ( cacheDescFile.exists() )
      {
       // yes, move to processed area with correct name
       Helper.renameTo( cacheDescFile, descFile );
      }
      else
      {
       // parse the dicom file to create the desc file
	herelo();
	dicomParsed = true;
      }
     }

     try
     {
      String descFileContent = Helper.readTextFile( descFileName );
      ValTokenizer st = 
       new ValTokenizer( descFileContent, '\n');
      // Skips frame-1 lines so that the next token is the frame's own line; frame "3" skips two
      // lines. A non-numeric frame fails in parseInt and is logged and rethrown below.
      int frameNum = 1;
      while ( st.hasMoreTokens() && 
              frameNum < Integer.parseInt( m_imageFrame ) )
      {
       st.nextToken();
       frameNum++;
      };
      String frameDesc = st.nextToken();
      st = new ValTokenizer( frameDesc, ' ' );
      m_descNum = st.nextValidToken();
      m_descClm = st.nextValidToken();
      m_descRow = st.nextValidToken();
      m_descInterleave = st.nextValidToken();
      m_descDepth = st.nextValidToken();
      m_descActual = st.nextValidToken();
      m_descIntercept = st.nextValidToken();
      m_descSlope = st.nextValidToken();
      m_descWindow = st.nextValidToken();
      m_descLevel = st.nextValidToken();
      m_descPixSpacX = st.nextValidToken();
      m_descPixSpacY = st.nextValidToken();
     }
     catch (Throwable t)
     {
      m_logger.syslog( 3,
                       "Parse Error in .desc File " + t.getMessage() +
                       " [" + descFileName + "]" );
       throw new Exception( "checkAndReadDesc: " + t.getMessage() );
     }
     return dicomParsed;
    }

    public String
    getImageWidth()
    {
     // assume checkAndReadDesc has alredy been called.
     return m_descClm;
    }

    public String
    getImageHeight()
    {
     // assume checkAndReadDesc has alredy been called.
     return m_descRow;
    }

    public String
    getImageBPP()
    {
     // assume checkAndReadDesc has alredy been called.
     return m_descDepth;
    }

    /**
     * Returns whether the named .ima file exists in the processed area. When only the copy under
     * STUDY_DATA/<study> exists, it is first moved into the processed area.
     */
    boolean
    checkIma( String imaFile )
    throws IOException
    {
	String realImaFileName = m_procStudyDir + "/" + imaFile;
	File imaFileObj = new File( realImaFileName );
	if ( !imaFileObj.exists() )
	{
	    File studyImaFile = 
		new File( IMEnvBase.getEnv( "STUDY_DATA" ) + "/" + 
			  this.m_imageStudy + "/" + imaFile );
	    if ( studyImaFile.exists() )
	    {
		
		Helper.renameTo( studyImaFile, imaFileObj );
	    }
	}
	if ( !imaFileObj.exists() )
	    return false;
	else
	    return true;
    }

    /**
     * Loads the desc if needed, then runs process to scale the frame's cache .raw from its desc
     * size (columns x rows) to resX x resY, writing outFileName. Standard output comes back with
     * spaces turned into 'x', so "128 96" becomes "128x96", which callers use as the new size. Any
     * failure is logged and rethrown as "resample: ...".
     */
    String
    resample( String outFileName, String resX, String resY )
    throws Exception
    {
	List<String> cmd = null;
	try
	{
	    checkAndReadDesc();
	    String rawFile = m_cacheStudyDir + "/" + 
		             m_imageNameFrame + ".raw";
	    cmd = new ArrayList<String>(Arrays.asList(IMEnvBase.getEnv( "DCVIEWER_HOME" ) + "/process",
		"-in", rawFile));

	    cmd.addAll(Arrays.asList(
		"-out", outFileName,
		"-size", m_descClm.trim() + "x" + m_descRow.trim(),
		"-geom", resX.trim() + "x" + resY.trim(),
		"-incolor", srcColorCode()));
	    String[] cmdArray = cmd.toArray(new String[cmd.size()]);
	    RunCommandResult result = Helper.runCommandEx( cmdArray, null );
	    if ( result.getExitCode() != 0 )
		throw new Exception( result.getError().trim() );
	    return result.getOutput().replace( ' ', 'x' ).trim();
	} 
	catch (Throwable t)
	{
	    m_logger.syslog( 3,
                          "Resample Error: " + t.getMessage() +
                          " [" + m_imageObject + "]" );
           throw new Exception( "resample: " + t.getMessage() );
	}
    }


    /**
     * Runs gwav in mode "c" on tmpfile, writing targetFile.tmp and then renaming it to targetFile;
     * a failed rename is only printed. For qualifier "t" the result is then cut down to a byte
     * budget. size must be "WxH", and the desc must already be loaded.
     */
    void
    waveletCompress( String tmpfile, 
		     String targetFile, 
		     String size) 
    throws Exception
    {
	String changableBitDepth;
 	String normalBitDepth;
	String resx;
	String resy;
	int sizePosx;

	try
	{
	    sizePosx = size.indexOf( 'x' );
	    resx = size.substring( 0, sizePosx);
	    resy = size.substring( sizePosx + 1 );
	    changableBitDepth = m_descActual;

	    // The desc depth in bits becomes bytes per pixel: 8, 16 and 24 map to 1, 2 and 3, and any
	    // other value aborts the call.
	    if ("8".equals(m_descDepth)) {
		normalBitDepth = "1";
	    } else if ("16".equals(m_descDepth)) {
		normalBitDepth = "2";
	    } else if ("24".equals(m_descDepth)) {
		normalBitDepth = "3";
	    } else {
		throw new Exception("Invalid bitDepth in desc file.");
	    }

	    // Pixel-interleaved data is always passed as 3 bytes with 8 actual bits, overriding the
	    // desc depth and actual bits.
	    if ( "bypixel".equals( m_descInterleave ) ) {
		normalBitDepth = "3";
		changableBitDepth = "8";
	    }

	    String[] cmdExecArray = new String[8];
	    cmdExecArray[0] = IMEnvBase.getEnv( "GWAV_HOME" ) + "/gwav";
	    cmdExecArray[1] = "c";
	    cmdExecArray[2] = tmpfile;
	    cmdExecArray[3] = normalBitDepth;
	    cmdExecArray[4] = changableBitDepth;
	    cmdExecArray[5] = resx;
	    cmdExecArray[6] = resy;
	    cmdExecArray[7] = targetFile + ".tmp";
	    RunCommandResult result = 
	     Helper.runCommandEx( cmdExecArray, null );
	    if ( result.getExitCode() != 0 )
	     throw new Exception( result.getError().trim() );
	    try {
	     File tmpTargetFile = new File( targetFile + ".tmp" );
	     File permTargetFile = new File( targetFile );
	     Helper.renameTo( tmpTargetFile, permTargetFile );
	    } catch ( Exception ex ) { ex.printStackTrace(); }

	    if (m_imageQualifier.equals("t")) {

		String thumbTmpFilename = IMEnvBase.getEnv("TMP") +
			                   "/" + m_imageNameFrame +
			                   "." + System.currentTimeMillis() +
			                   "." + Helper.getCounter();

		// The fallback budget is the input length divided by GWAV_THUMBNAIL_BITRATE, so 524288
		// bytes over 64 gives 8192. A non-numeric or zero divisor throws and aborts the whole
		// call.
		long dcFileLength = (new File(tmpfile)).length();

		int bitrate =
			    (int) Math.floor(dcFileLength /
			                     Long.parseLong(IMEnvBase.getEnv("GWAV_THUMBNAIL_BITRATE")));
                try
		{
		    int bitsPerPixel = Integer.parseInt(normalBitDepth);

                    // Modality comes from the Dcobject row for this study and file name. A
                    // database error is logged and leaves it null, so only the generic setting
                    // applies.
                    String modality = null;
		    try
		    {
      
		      Connection db = IMEnv.getDB();

		      String query =
                       "select OMODALITY from Dcobject where " +
                       "STYIUID=? AND " +
                       "FNAME=?";
                      PreparedStatement stmt = db.prepareStatement(query);
                      stmt.setString(1, this.m_imageStudy);
                      stmt.setString(2, this.m_imageObject);

		      ResultSet r = stmt.executeQuery();
		      if (r.next())
		      {
                       modality = r.getString("OMODALITY");
                      }
                      r.close();
                      stmt.close();
                    }
                    catch (SQLException t)
		    {
                     Helper.ERRORLOG(Helper.toString(t));
		    }
                    
		    // GWAV_PERCENT defaults to "1", and a GWAV_PERCENT_<modality> entry in THUMBNAIL_CFG
		    // overrides it.
		    String percentageStr =
                     IMEnv.
                      getConfigProperty(THUMBNAIL_CFG,
                                        "GWAV_PERCENT", "1");

                    if (modality != null)
		    {
                     percentageStr =
                      IMEnv.getConfigProperty(THUMBNAIL_CFG,
                                              "GWAV_PERCENT_" + modality,
                                              percentageStr);
                    }

                    // A trailing '%' is stripped first, then a trailing 't' switches to a share of
                    // the input file length; "2t%" becomes "2t" and then 2 with bytePercent set.
                    if (percentageStr.endsWith("%"))
                     percentageStr =
                      percentageStr.substring(0, percentageStr.length() - 1);

                    boolean bytePercent = false;
                    if (percentageStr.endsWith("t"))
		    {
                     percentageStr =
                      percentageStr.substring(0, percentageStr.length() - 1);
                     bytePercent = true;
                    }

                    float percentage = Float.parseFloat(percentageStr);

                    // Example: "2t" with a 1000000-byte input gives 20000 bytes, and "1" with a
                    // 512x512 desc at 2 bytes per pixel gives 524288*1/100 = 5242. The (long) cast
                    // keeps columns*rows*bytes from overflowing int. Any failure in this block is
                    // only logged, and the fallback budget stays.
                    if (bytePercent)
                     bitrate =
                      (int) Math.floor((dcFileLength * percentage) / 100);
                    else
                     bitrate =
                      (int) (((long) Integer.parseInt(m_descClm)) *
                        Integer.parseInt(m_descRow)
                       *bitsPerPixel * percentage
                      /100);
                }
                catch (Throwable t)
                {
                    Helper.ERRORLOG(Helper.toString(t));
                }

		File thumbFile = new File(thumbTmpFilename);
		File origFile = new File(targetFile);
		try (FileOutputStream thumbFileOutputStream =
		 new FileOutputStream(thumbFile);
		    
		FileInputStream dcFileInputStream = new FileInputStream(origFile))
		{
		// Copies only the first bitrate bytes of the compressed target into the temp file. A
		// partial last buffer is written, and the loop stops once the budget is used up; a budget
		// of 0 gives an empty file.
		byte buffer[] = new byte[8192];

		int bytesRead;
		int bytesLeft = bitrate;

		while (-1 != (bytesRead = dcFileInputStream.read(buffer)))
		{
		    thumbFileOutputStream.write(buffer, 0,
						(bytesRead < bytesLeft ? bytesRead : bytesLeft));
		    if ((bytesLeft -= bytesRead) <= 0){
			break;
		    }
		}
		thumbFileOutputStream.flush();
		thumbFileOutputStream.close();

		dcFileInputStream.close();
		}

		// The shortened copy then replaces the compressed target.
		Helper.renameTo(thumbFile, origFile);
	    }

	    return;
	} 
	catch (Throwable t) 
	{
	    m_logger.syslog( 3,
			     "wavelet Compress Error: " + t.getMessage() + 
			     " [" + tmpfile + " -> " + targetFile + "]" );
	    throw new Exception( "waveletCompress: " + t.getMessage() );
	}
    }

    /**
     * Runs dspiht from tmpfile to targetFile, then sphopt on targetFile in place. A nonzero exit
     * from either tool is logged and rethrown with that tool's name. The desc fields must be
     * loaded, and size must be "WxH".
     */
    void
    sphCompress( String tmpfile, String targetFile, String size )
    throws Exception
    {
	int channels;
	int bitDepth;
	double finalBits;
	double quality;
	int pos;

	try
	{
	    if ( m_descInterleave.equals("mono") )
		channels = 1;
	    else
		channels = 3;
	    // Bits per channel come from the desc's actual bits; values below 8 become 8, or 9 when
	    // the stored depth is 16. Mono with 12 actual bits gives 12 in all, and a three-channel
	    // frame with 6 actual bits in 8-bit storage gives 3*8 = 24.
	    bitDepth = Integer.parseInt( m_descActual );
	    if (bitDepth < 8) 
	    {
		bitDepth = 8;
		if (m_descDepth.equals( "16" ))
		    bitDepth++;
	    }
	    finalBits = channels * bitDepth;
	    // quality is the total bits divided by the thumbnail or normal SPIHT setting; 12 bits over
	    // a setting of 8 gives 1.5.
	    if (m_imageQualifier.equals("t")) {
		quality = finalBits/
		    Double.parseDouble( IMEnvBase.getEnv("SPIHT_THUMBNAIL_QUALITY") );
	    } else {
		quality = finalBits/Double.parseDouble( IMEnvBase.getEnv("SPIHT_QUALITY") );
	    }
	    pos = size.indexOf( 'x' );

	    String[] cmdArray = new String[9];
	    cmdArray[0] = IMEnvBase.getEnv("SPIHT_HOME") + "/dspiht";
	    cmdArray[1] = tmpfile;
	    cmdArray[2] = targetFile;
	    cmdArray[3] = String.valueOf( quality );
	    cmdArray[4] = size.substring( 0, pos );
	    cmdArray[5] = size.substring( pos + 1 );
            cmdArray[6] = String.valueOf( channels );
            cmdArray[7] = String.valueOf( bitDepth );
            cmdArray[8] = "0";

	    RunCommandResult result = 
	     Helper.runCommandEx( cmdArray, null );

	    if ( result.getExitCode() != 0 )
	     throw new Exception( "dspiht: " + result.getError().trim() );
	    cmdArray = new String[2];
	    cmdArray[0] = IMEnvBase.getEnv("DCVIEWER_HOME") + "/sphopt";
	    cmdArray[1] = targetFile;
	    result = Helper.runCommandEx( cmdArray, null );
	    if ( result.getExitCode() != 0 )
	     throw new Exception( "sphopt: " + result.getError().trim() );
	    return;
	} 
	catch (Throwable t) 
	{
	    m_logger.syslog( 3,
                          "sph Compress Error: " + t.getMessage() 
                             + " [" + tmpfile + " -> " + targetFile + "]" );
           throw new Exception( "sphCompress: " + t.getMessage() );
	}
    }

    /**
     * Chooses the -incolor value from the desc. Any interleave other than "mono" gives "C08",
     * while mono gives "M08" for depth "8" and "M16" for any other depth. m_descInterleave must
     * already be loaded.
     */
    String 
    srcColorCode()
    {
	String srcColor;
	if ( !m_descInterleave.equals( "mono" ) )
	{
	    srcColor = "C08";
	}
	else
	{
	    if ( m_descDepth.trim().equals( "8" ) )
		srcColor = "M08";
	    else
		srcColor = "M16";
	}
	return srcColor;
    }

    /**
     * Runs process to write targetFile from inputFile at the given size, with spaces in size
     * turned into 'x'. Quality comes from JPG_THUMBNAIL_QUALITY when the qualifier starts with
     * 't', and from IM_QUALITY otherwise.
     */
    void 
    jpgCompress( String inputFile, String targetFile, String size )
    {
	String srcColor = srcColorCode();
	List<String> cmd;
	cmd = new ArrayList<String>(Arrays.asList(IMEnvBase.getEnv( "DCVIEWER_HOME" ) + "/process",
	    "-in", inputFile, "-size",
	    size.replace( ' ', 'x' ), "-incolor", srcColor,
	    "-out", targetFile));
	
	if (m_imageQualifier.startsWith("t"))
	{
	    cmd.addAll(Arrays.asList("-jpgquality", IMEnvBase.getEnv("JPG_THUMBNAIL_QUALITY")));
	} 
	else
	{
	    cmd.addAll(Arrays.asList("-jpgquality", IMEnvBase.getEnv("IM_QUALITY")));
	}
	
	if (srcColor.equals( "M16" ))
	{
	    // For "M16" input the window spans the full actual bit range and the level sits at its
	    // middle: 12 actual bits give window 4096 and level 2048.
	    int wlTemp = 1;
	    wlTemp = wlTemp << Integer.parseInt(m_descActual);
	    cmd.addAll(Arrays.asList("-window", String.valueOf( wlTemp ),
		"-level", String.valueOf( wlTemp/2 ),
		"-slope", "1.0",
		"-intercept", "0"));
	}
	
	String[] cmdArray = cmd.toArray(new String[cmd.size()]);
	Helper.runCommandEx( cmdArray, null );
    }


    /**
     * Works only for qualifiers starting with 'r' and returns false for all others. It returns
     * true only when an .ima file was found and process exited with 0; false tells the caller to
     * render the frame without it.
     */
    protected boolean
    makeReportImage( String srcRawFileName, 
                     String size, 
                     String imaResult )
    throws Exception
    {
     boolean imaSuccess = false;
     try
     {
      int imaNum = 0;
      if (m_imageQualifier.startsWith("r"))
      {
        lockObject();
        // Desc reading takes the per-object lock, the same one held around base raw creation, and
        // releases it even when reading throws.
        try { checkAndReadDesc(); }
        finally { releaseObjectLock(); }
	try { 
	    // The digits after 'r' pick the .ima number: "r2" gives 2, while a bare "r" fails to parse
	    // and keeps 0, so ".ima0" is tried first.
	    imaNum = Integer.parseInt( m_imageQualifier.substring(1));
	} catch ( Throwable t0 ) 
	{
	}
	    
	
	// Example: frame IMG_2 with "r2" looks for IMG_2.ima2 first, then IMG_2.ima.
	String imaFileName = m_imageNameFrame + ".ima" + imaNum;
	String imaFullName = m_procStudyDir + "/" + imaFileName;
	boolean imaFound = checkIma( imaFileName );
	if ( !imaFound )
	{
	    /* if there is no ima<imaNum> try ima just to be safe.*/
	    imaFileName = m_imageNameFrame + ".ima";
	    imaFullName = m_procStudyDir + "/" + imaFileName;
	    imaFound = checkIma( imaFileName );
	}
	if ( imaFound )
	{
	    List<String> cmd;
          cmd = new ArrayList<String>(Arrays.asList(IMEnvBase.getEnv( "DCVIEWER_HOME" ) + "/process", "-ima",
                imaFullName, "-size",
                size.replace( ' ', 'x' ),
                "-incolor", srcColorCode(),
                "-intercept", m_descIntercept,
                "-slope", m_descSlope,
                "-in", srcRawFileName,
                "-out", imaResult));
          // -geom is added only when the request carried a size.
          if (!m_imageSize.equals(""))
          {
           cmd.addAll(Arrays.asList("-geom", m_imageSize));
          }
          if (m_imageQualifier.startsWith("t"))
          {
           cmd.addAll(Arrays.asList("-jpgquality",
            IMEnvBase.getEnv("JPG_THUMBNAIL_QUALITY")));
          }
          else
          {
           cmd.addAll(Arrays.asList("-jpgquality",
            IMEnvBase.getEnv("IM_QUALITY")));
          }

          String[] cmdArray = cmd.toArray(new String[cmd.size()]);
          RunCommandResult result =
           Helper.runCommandEx( cmdArray, null );
          if ( result.getExitCode() == 0 )
           imaSuccess = true;
         }
        }
      return imaSuccess;
     } catch (Throwable t1) {
      throw new Exception( "makeReportImage :" + t1.getMessage());
     }
    }

    /**
     * Tries every 20 ms, with no timeout, to create <LOCK_VAR>/_Frame_.<study>.<object>.lock until
     * createLockFile succeeds. Each call must be paired with releaseObjectLock, which builds the
     * same name.
     */
    void
    lockObject()
    throws InterruptedException
    {
        String cLockFile = IMEnvBase.getEnv("LOCK_VAR") + "/_Frame_." +
	    this.m_imageStudy + "." + this.m_imageObject + ".lock";
     
        while (!Helper.createLockFile( cLockFile ))
        {
            Thread.sleep( 20 );
        }
    }
    void
    releaseObjectLock()
    {
        String cLockFile = IMEnvBase.getEnv("LOCK_VAR") + "/_Frame_." +
	    this.m_imageStudy + "." + this.m_imageObject + ".lock";

	Helper.removeLockFile( cLockFile );
    }

    /**
     * Decides whether f must be built. Without reprocess only a zero length counts, and
     * File.length() is also 0 for a missing file. With reprocess, a missing file (lastModified 0),
     * an empty one, or one older than the limit counts; a file written 400000 ms ago exceeds
     * 300000 and is rebuilt. verbose only controls logging.
     */
    boolean
    needProcess( File f, boolean verbose )
    {
	if ( m_reprocess )
	{
	    long lastModified = f.lastModified();
	    long length = f.length();
	    long age = System.currentTimeMillis() - lastModified;
	    boolean ret = lastModified == 0 || 
		age > REPROCESS_LIMIT_MSEC || 
		length == 0;
	    if (ret && verbose)
		m_logger.syslog(6, "Cache reprocess: " + f.getAbsolutePath() + " [last modified: " + lastModified + "; age: " + age + " msec; limit: " + REPROCESS_LIMIT_MSEC + " msec; size: " + length + "]");
	    return ret;
	} else {
	    boolean ret = f.length() == 0;
	    if (ret && verbose)
		m_logger.syslog(6, "Cache miss: " + f.getAbsolutePath());
	    return ret;
	}
    }

    /**
     * Returns false when needProcess finds nothing to do, and true otherwise, including when
     * another request finished the file meanwhile. The per-file lock covers the whole build and is
     * removed in finally. The per-object lock is taken separately, only around desc reading and
     * base raw creation. Any failure is rethrown with a "checkAndCreateImage :" prefix.
     */
    public boolean
    checkAndCreateImage()
    throws Exception
    {
	File file = new File(m_imageFileName);
	if (!needProcess(file, true))
	    return false;
	m_logger.syslog( 7, "checkAndCreate " +  m_imageFileName );
        String lockFileFrame=null;
        try
        {
            // The lock name is the full target path with '/' replaced by '_', so each target file
            // has its own lock.
            lockFileFrame =  IMEnvBase.getEnv("LOCK_VAR") + "/_Frame_." +
	        Helper.replace( this.m_imageFileName, "/", "_" ) + ".lock"; 
            while (!Helper.createLockFile(lockFileFrame))
            {
                Thread.sleep( 20 );
            }
        }
        catch (Throwable e)
        {
            m_logger.syslog( 7, "checkAndCreate x " + e );
            lockFileFrame = null; // not ours: another request's lock stays
        }
	try
        {
		m_logger.syslog( 7, "checkAndCreate2 " +  m_imageFileName );
		// Checked again after locking, so a request that waited finds the file already built by
		// the lock holder and returns. Reprocess skips this shortcut.
		if ( !m_reprocess && 
		     ( ( file = new File(m_imageFileName)).exists()) &&
		     file.length() > 0)
		{
		    return true;
		}
		lockObject();
		try { checkAndReadDesc(); } 
		finally { releaseObjectLock(); }

		// A 128x128 thumbnail or an unsized original (plain or thumbnail) is compressed straight
		// from a base raw file, without a general process run.
		boolean thumbnail128 = 
		    ( m_imageSize.equals("128x128") &&
		      (m_imageQualifier.startsWith("t"))
		      );
		boolean imageOriginal = 
		    (m_imageSize.equals("") &&
		     (m_imageQualifier.equals("") ||
		      (m_imageQualifier.startsWith("t")))
		     );
		String tempRawFile = m_cacheStudyDir + "/" + m_imageNameFrame + ".raw";
		String thumb128RawFile = m_cacheStudyDir + "/" + m_imageNameFrame + ".128x128t.raw";
		// The default process size is the desc's full columns x rows.
		String processSize = m_descClm.trim() + "x" + m_descRow.trim();
		// small sizes are produced from the 128x128 thumbnail raw file
		if (thumbnail128 ||
		    ((m_imageSize.length() > 0)
		     && (m_nImageSizeX <= 128) && (m_nImageSizeY <= 128) && 
		     (!m_imageQualifier.startsWith("r"))))
		{
		    // For these small sizes the base is the .128x128t.raw file in the cache area, moved in
		    // from the processed area when only that copy exists.
		    tempRawFile = thumb128RawFile;
		    file = new File(tempRawFile);
		    if (!file.exists())
		    {
			file = new File(m_procStudyDir + "/" + m_imageNameFrame + ".128x128t.raw");
			if (file.exists())
			{
			    Helper.renameTo(file, new File(tempRawFile));
			}
		    }
		    int rawX = Integer.parseInt(m_descClm);
		    int rawY = Integer.parseInt(m_descRow);
		    
		    int requestedX = 128;
		    int requestedY = 128;
		    if (rawX == 0 || rawY == 0) {
			m_logger.syslog(3, 
                              "Invalid Image size in desc (" + 
                              rawX + "," + rawY + ") when creating " +
                              m_imageFileName);
			throw new Exception("Invalid Image size in desc (" + rawX + "," + rawY + ")");
		    }

		    // Fits the desc size into 128x128 with its aspect ratio, using integer division:
		    // 512x256 gives 128x64, and 256x512 gives 64x128.
		    if (rawX * requestedY >= requestedX * rawY) {
			requestedY = requestedX * rawY / rawX;
		    } else {
			requestedX = requestedY * rawX / rawY;
		    }
		    
		    // Zero sides become 1, then both sides are doubled until neither is below 32: 1000x10
		    // gives 128x1, which five doublings turn into 4096x32.
		    if (requestedX == 0) requestedX = 1;
		    if (requestedY == 0) requestedY = 1;

		    for (; requestedX < 32 || requestedY < 32; requestedX *= 2, requestedY *= 2);

		    processSize = String.valueOf(requestedX) + "x" + String.valueOf(requestedY);
		} 
		file = new File(tempRawFile);
		// The base raw is built under the object lock, and needProcess is asked again after
		// locking so that a request that waited does not rebuild what the holder just made.
		if ( needProcess(file, true) )
		{
		    lockObject();
		    try {
			m_logger.syslog(7, "checkAndCreate base " + tempRawFile);
		    if ( needProcess(file, false) )
		    {
			// The 128 thumbnail raw is resampled from the full raw when that exists, and
			// processSize takes the size the tool reports; otherwise herelo runs.
			if (tempRawFile.equals(thumb128RawFile))
			{
			    if (needProcess( new File(m_cacheStudyDir + "/" + m_imageNameFrame + ".raw" ), true ) )
			    {
				herelo();
			    } 
			    else
			    {
				processSize = resample(tempRawFile, "128", "128");
			    }
			} else {
			    herelo();
			}
		    }
		    } finally {
			releaseObjectLock();
		    }
		}

		// Direct compression by extension (sph, jpg or cw1) from the base raw at processSize.
		if (imageOriginal || thumbnail128)
		{
		    if (m_imageExtension.equals("sph"))
			sphCompress(tempRawFile,
				    m_imageFileName,
				    processSize);
		    else if (m_imageExtension.equals("jpg")) 
			jpgCompress(tempRawFile,
				    m_imageFileName,
				    processSize);
		    else if (m_imageExtension.equals( "cw1" ))
			waveletCompress(tempRawFile,
					m_imageFileName,
					processSize);
		    return true;
		}

		// reportJpegDone is true when makeReportImage did not produce the image, so the general
		// process run below renders the report frame instead.
		boolean reportJpegDone = false;
		if (m_imageQualifier.startsWith("r"))
		    reportJpegDone = !makeReportImage(tempRawFile,
			    processSize,
			    m_imageFileName);


		if (!m_imageQualifier.startsWith("r") || reportJpegDone)
		{
		    // General path: process scales the base raw at processSize to the requested geometry.
		    List<String> cmd = new ArrayList<String>(Arrays.asList(IMEnvBase.getEnv("DCVIEWER_HOME") + "/process",
		                 "-in", tempRawFile,
		                 "-size", processSize,
		                 "-incolor", srcColorCode()));
		    if (m_imageSize.length() > 0)
			cmd.addAll(Arrays.asList("-geom", m_imageSize));

		    if (m_imageQualifier.startsWith("t"))
			cmd.addAll(Arrays.asList("-jpgquality", IMEnvBase.getEnv("JPG_THUMBNAIL_QUALITY")));
		    else
			cmd.addAll(Arrays.asList("-jpgquality", IMEnvBase.getEnv("IM_QUALITY")));
		    
		    String tmpFile = null;
		    // sph and cw1 output first goes to an intermediate raw in TMP named with m_pid; jpg
		    // and other output is written by process straight to the target.
		    if (m_imageExtension.equals("sph") || m_imageExtension.equals("cw1"))
		    {
			tmpFile = IMEnvBase.getEnv("TMP") + 
			    "/resam" + m_pid + ".raw";
			cmd.addAll(Arrays.asList("-out", tmpFile));
		    } else {
			cmd.addAll(Arrays.asList("-out", m_imageFileName));
		    }

		    // Report and "w" requests use the desc's window, level, intercept and slope. Other jpg
		    // output from "M16" data gets a window over the full actual bit range, as in
		    // jpgCompress.
		    if (m_imageQualifier.startsWith("r") ||
			m_imageQualifier.startsWith("w"))
		    {
			cmd.addAll(Arrays.asList("-window", m_descWindow,
			"-level", m_descLevel,
			"-intercept", m_descIntercept,
			"-slope", m_descSlope));
		    } 
		    else if (m_imageExtension.equals("jpg") &&
			     srcColorCode().equals("M16"))
		    {

			int wlTemp = 1;
			wlTemp = wlTemp << Integer.parseInt(m_descActual);
			
			cmd.addAll(Arrays.asList("-window", String.valueOf( wlTemp ),
			    "-level", String.valueOf( wlTemp/2 ),
			    "-slope", "1.0",
			    "-intercept", "0"));
		    }
		    
		    //
		    // Error check the return value!
		    //
		    
		    String[] cmdArray = cmd.toArray(new String[cmd.size()]);
		    RunCommandResult result =
			Helper.runCommandEx( cmdArray, null );
		    // On failure the intermediate file is deleted, and the whole command line goes into
		    // the exception message.
		    if ( result.getExitCode() != 0 ) 
		    {
			if ( tmpFile != null )
			{
			    File f = new File( tmpFile );
			    f.delete();

			    f = null;
			}
			throw new Exception( String.join(" ", cmd) + " -- " + 
                         result.getError().trim() );
		    }

		    // process's standard output is passed unchanged as the size argument, which
		    // sphCompress and waveletCompress split at 'x'.
		    String finalOut = result.getOutput();

		    if (m_imageExtension.equals("sph"))
		    {
			sphCompress(tmpFile,
			    m_imageFileName,
			    finalOut);
		    } 
		    else if (m_imageExtension.equals("cw1")) 
		    {
			waveletCompress(tmpFile,
					m_imageFileName,
					finalOut);
		    }

		    // The intermediate raw is removed once compression has returned.
		    if ( tmpFile != null )
		    {
			File f = new File( tmpFile );
			f.delete();
		    }

		}
	}
	catch (Throwable t) 
	{
	    throw new Exception ("checkAndCreateImage :" + t.getMessage()); 
 	}
	finally
        {
            // Runs on every exit, including the early return after the second check.
            Helper.removeLockFile(lockFileFrame);
        }
		
	return( true );
    }

    /**
     * Path of the config file holding the GWAV_PERCENT entries that waveletCompress reads.
     */
    private static final String THUMBNAIL_CFG = IMEnvBase.getEnv("CONF") + 
                                                "/thumbnail.conf";
}
