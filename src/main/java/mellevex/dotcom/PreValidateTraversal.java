/*
 * Runs as a parallel traversal in which each node does no work in doJob, and in doPostJob appends
 * a "Serverid:" line with its own id to the text it is given. A node's children are the IDs of
 * rows of type 'C' in the table named by TARGETTBL, and a node counts as a leaf when that lookup
 * returns null.
 */
package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**   Traversal that collects the server ids of the system.
 */
public class PreValidateTraversal extends DotcomTraversal {
  /** constructor (no parameter used). */
  public PreValidateTraversal() { 
    setParallel();
  }

   /**
    * A node with no child rows gets an empty array rather than null, so it is a leaf only when the
    * query fails.
    */
   protected boolean amILeaf() { return getChildren() == null; }
  protected String doPostJob(IMSession session, boolean forwardMode, String params) {
    //return the serverid
	  try{
    String serverid = DotcomConfig.staticReadSelfID();
    
     String result = "";
    // Null or empty params add nothing; for example, params "Serverid:A\n" and own id B give
    // "Serverid:A\nServerid:B\n".
    if (params!=null && !"".equals(params))
    	result+= params;
    result += "Serverid:"+serverid+"\n";
    return result;
	  }catch (Exception e) {
		  Helper.ERRORLOG("ValidateTraversal.doPostJob", "EXCEPTION: " + Helper.throwable2String(e));
		  // A failure reading the own id yields null instead of a partial list.
		  return null;
		} 

  }

  protected String doJob(IMSession session, boolean forwardMode, boolean isItMyself) {
	  return "";
  }



  protected String[] getChildren() {
	  try (Statement stmt = IMEnv.getDB().createStatement()) {
	  List childrenList = new ArrayList();
	  String targettbl = IMEnvBase.getEnv("TARGETTBL");
	  String query = "SELECT ID, HOST, PROTOCOL FROM "+targettbl+" WHERE TYPE='C'";
	  ResultSet rs = stmt.executeQuery(query);
	  while (rs.next()) {
	    String id = rs.getString("ID");
	    // Rows with a null ID are skipped, so the array holds only non-null ids.
	    if (id != null) {
	      childrenList.add(id);
	    }
	  }
	  return (String[]) childrenList.toArray(new String[0]);
	  }catch (Throwable e) {
		  Helper.ERRORLOG("PreValidateTraversal.getChildren", "EXCEPTION: " + Helper.throwable2String(e));
		  return null;
		} 
  
  }


  /**
   * Takes no parameters, so there is nothing to read.
   */
  public void readParams(IMSession sess) throws IOException {
  }

}
