/*
 * Builds a SELECT and a COUNT statement from the table params (fields, filters, sort, page), using
 * the field manager as an SQLFilter, and runs them over JDBC. generateResult calls createQuery,
 * then runQuery, then runCountQuery; nextRow and getFieldValue then read the open result set m_rs.
 * Both statements share the WHERE clause and the setQueryParameters hook, so they bind the same
 * values. Both apply the SQLTimeLimit from self.rec, and on a MySQL timeout the session gets
 * either an interface error or a browser redirect. m_numOfResult is -1 while the count is unknown,
 * and countAll fetches it lazily.
 */
package mellevex.tables;

import com.mysql.jdbc.exceptions.MySQLTimeoutException;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.IfaceToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class SQLResult extends Result
{	
	protected ResultSet m_rs;
	protected String m_sqlTable;
	protected String m_selectQuery, m_countQuery;
	/**
	 * -1 means not yet counted, or the count query failed; a timeout sets 0.
	 */
	protected int m_numOfResult = -1;
	/**
	 * The same object as m_fieldManager, cast, so the constructors require a field manager that
	 * implements SQLFilter.
	 */
	protected SQLFilter m_sqlFilter;
	/**
	 * When non-null, overrides the ID fields of the superclass in getIDFields.
	 */
	protected String[] m_idFields = null;
	final static protected String RESULTLOGCFGFILE = IMEnvBase.getEnv("CONF")+"/resultLog.cfg";
	
	public SQLResult(TableDescriptor tableDescriptor)
	{
		super(tableDescriptor);
		m_sqlFilter = (SQLFilter)m_fieldManager;
		m_selectQuery = null;
		m_countQuery = null;
		m_rs = null;
		m_sqlTable = m_fieldManager.getTableName();
	}

	public SQLResult(TableDescriptor td, String [] idFields)
	{
		this(td);
		m_idFields = idFields;
	}
	/**
	 * Creates a Result based on the given arguments. 
	 * The field manager creates the filter clause and the parts of the order by clause.
	 */
	public SQLResult(FieldManager fm, TableParams tp, String [] idFields)
	{
		super(fm, tp, idFields);
		m_sqlFilter = (SQLFilter)m_fieldManager;
		m_selectQuery = null;
		m_countQuery = null;
		m_rs = null;
		m_sqlTable = m_fieldManager.getTableName();
	}
	protected String createSelectFields()
	{
		// Each field's DB name may itself be a comma list, so the names are appended as is. For
		// example, names "x" and "y,z" give "x,y,z". Null or empty names are skipped. An exception
		// stops the loop and returns the columns gathered so far.
		String sf[] = getFields(m_tableParams.getFields());
		String selectFields = "";
		try
		{
			for (int i = 0; i < sf.length; i++)
			{
				String s = m_sqlFilter.getDbName(sf[i]);
				if (null != s && !"".equals(s))
					selectFields += ","+s;
			}
			if (!"".equals(selectFields))
			{
				selectFields = selectFields.substring(1);
			}
		}
		catch (Throwable e)
		{}
		return selectFields;
	}

	protected String createWhereClause()
	{
		Properties filters = m_tableParams.getFilters();
		String wc = "";
		String whereClause = m_sqlFilter.createFilterClause(filters, m_sqlTable);
		if (!"".equals(whereClause))
			wc = " WHERE" + whereClause.substring(4);  // remove leading ' AND'
		return wc;
	}

	protected String createOrderClause()
	{
		String sort[] = m_tableParams.getSort();
		String orderClause = "";
		String orderDirection = "";	
		try
		{
			for (int i = 0; i < sort.length; i++)
			{
				// Each sort entry has a two-character prefix, and only "d_" means descending. For
				// example, "d_F" with DB name "c1,c2" adds ",c1 DESC,c2 DESC". Fields not in this
				// table are skipped, and an exception keeps the clause built so far.
				String f = sort[i].substring(2);
				if (!m_fieldManager.isInTable(f, m_sqlTable))
					continue;
				String sf = m_sqlFilter.getDbName(f);
				orderDirection = sort[i].startsWith("d_")? " DESC":"";
				int prev = 0, next;
				while (-1 != (next = sf.indexOf(',',prev)))
				{
					orderClause += ","+sf.substring(prev, next)+orderDirection;
					prev = next+1;
				}
				orderClause += ","+sf.substring(prev)+orderDirection;
			}
		}
		catch (Throwable e)
		{}
		if (!"".equals(orderClause))
			orderClause = " ORDER BY "+orderClause.substring(1);
		Helper.DEBUG("SaveAndNext Order Clause: " + orderClause);
		return orderClause;
	}

	protected String createLimitClause()
	{
		int page = m_tableParams.getPage();
		int pageSize = m_tableParams.getPageSize();
		String limitClause = "";
		if (page > 0 && pageSize > 0)
		{
			// Pages count from 1. Page 3 with size 20 gives "LIMIT 40,20". A page or size of zero
			// or less, such as -1, adds no limit, so every matching row is returned.
			limitClause = " LIMIT "+(page-1)*pageSize+","+pageSize;
		}
		return limitClause;
	}

	protected void createQuery()
	{
		String selectFields = createSelectFields();
		String whereClause = createWhereClause();
		String orderClause = createOrderClause();
		String limitClause = createLimitClause();
		
		m_selectQuery = "select "+selectFields+" from "+m_sqlTable+whereClause+orderClause+limitClause;
		// No ORDER BY or LIMIT here, so the count covers all filtered rows, not just the current
		// page.
		m_countQuery = "select count(*) as NUMOFREC from "+m_sqlTable+whereClause;
		Helper.DEBUG("SQLResult::createQuery", "QUERY:"+m_selectQuery);
	}

	/** Sets the values of the <tt>?</tt> of the WHERE clause, in both queries; a subclass that adds them sets them. */
	protected void setQueryParameters(PreparedStatement ps) throws SQLException
	{
	}

	private static long getTurnaroundLogThreshold() {
		
		// 2000 ms is used when the config entry is missing or not a number. A value of 0 or less
		// turns the slow-query log off.
		long timeThreshold = 2000;
		
		try {
			timeThreshold = Long.valueOf( IMEnv.getConfigProperty( RESULTLOGCFGFILE, "timeThreshold" ) );
		}
		catch (Throwable t) {
			// Do nothing, it's ok to use the default
		}
		
		return timeThreshold;
	}
	
	protected void runQuery() throws SQLException, IMException 
	{
		long time = System.currentTimeMillis();
		
		PreparedStatement ps = IMEnv.getDB().prepareStatement(m_selectQuery);
		setQueryParameters(ps);
		int limit = 0;
		String SQLTimeLimitStr = "";
		// JDBC query timeouts are in seconds. The default "0" means no timeout, and an unparsable
		// value is logged and also leaves 0.
		SQLTimeLimitStr = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec", "SQLTimeLimit", "0");
		try
		{
  		limit = Integer.parseInt(SQLTimeLimitStr);
    }
    catch (NumberFormatException nfe)
    {
    	Helper.ERRORLOG("Strange number in self.rec SQLTimeLimit:" + SQLTimeLimitStr);
    }
    
    if (limit != 0)
    {
      Helper.DEBUG("SQLTimeLimit found:" + limit);
      ps.setQueryTimeout(limit);
    }
		try
		{
			// On success the statement stays open as the owner of m_rs until close().
			m_rs = ps.executeQuery();
		}
		catch (MySQLTimeoutException me_te)
		{
      Helper.ERRORLOG("Query is too slow, didn't run (limit is "+limit+" seconds): " + m_selectQuery);
      Helper.debugTrace();
      // Multiplies as long so a large limit in seconds cannot overflow int when converted to
      // milliseconds.
      printDetailedLog(true, limit * 1000L);	// in ms, as the log says
      
      m_rs = null;
      ps.close();
      m_numOfResult = 0;
      // HTTP interface and action-JSP sessions get a transient error message. Other sessions get a
      // script that redirects the browser to the slow-error page with the encoded query and the
      // limit.
      if ((IMSession.getSession().sessionVariables != null)&&( "true".equals(IMSession.getSession().sessionVariables.getProperty("httpIface")) || "true".equals(IMSession.getSession().sessionVariables.getProperty("actionJsp"))))
      {
        try
        {
          IfaceToolbox.printError(IMSession.getSession(), IfaceToolbox.ErrorType.Transient, "The query is too slow. Maxtime is "+limit+" seconds, query is:" + m_selectQuery);
        }
        catch (IOException ioe)
        {
          Helper.ERRORLOG(Helper.throwable2String(ioe));
        }
      }
      else
      {
        try
        {
          IMSession.getSession().out.println("<script language=\"JavaScript\">document.location=\"/main/slowerror.jsp?cQuery=" + Helper.URLEncode(m_selectQuery) + "&cSeconds=" + limit + "\";</script>");
        }
        catch (IOException ioe)
        {
          Helper.ERRORLOG(Helper.throwable2String(ioe));
        }
      }
      // generateResult catches this and returns false; m_rs is already null, so nextRow yields no
      // rows.
      throw new IMException("SLOW");
		}
		catch (SQLException e)
		{
			ps.close();
			throw e;
		}
		
		// Record the turnaround time which query takes to finish
		long diff = System.currentTimeMillis()-time;
		long timeThreshold = getTurnaroundLogThreshold();
		
		if ( ( timeThreshold > 0 ) && ( diff > timeThreshold ) ) {
			printDetailedLog(false, diff);
		}
	}

	protected void printDetailedLog(boolean isTooSlow, long slowThreshold)
	{
		// if this is a worklist or an OC kind of result then we should include detailed info
		if (this.m_tableParams instanceof WorklistTableParams)
		{
			WorklistTableParams wltp = (WorklistTableParams)(this.m_tableParams);
			String user = wltp.m_user;
			String listname = wltp.getListName(false);  // allow empty for OC
			
			String err = "SQLResult.runQuery: The user \"" + user + "\" requested an SQLResult which";
			if (isTooSlow)
				err += " tried to take too much time compared to the limit " + slowThreshold;
			else
				err += " took " + slowThreshold;
			
			// The list name is added only when it is not empty.
			err += " ms to run at page: " + Helper.getCallerJsp() + 
					((listname.length() > 0) ? ", ListName=" + listname : "") +
					", Query was: " + m_selectQuery;
					
			Helper.INFOLOG(err);
		}
	}
	
	public boolean generateResult()
	{
		createQuery();
		// Clears any earlier count so it cannot be returned for the new query.
		m_numOfResult = -1;
		if (null == m_selectQuery || null == m_countQuery)
			return false;
		try
		{
			runQuery();
		}
		catch (SQLException e)
		{
			return false;
		}
		catch (IMException e)
		{
			return false;
		}
		// Reached only after the select succeeded. The result is true only if the count query
		// produced a count.
		return runCountQuery();
	}

	protected boolean runCountQuery()
	{
		// Lets countAll build the queries when generateResult has not run yet.
		if (null == m_countQuery)
			createQuery();
		
		if (null == m_countQuery)
		{
			Helper.DEBUG("SQLResult.runCountQuery", "m_countQuery could not be generated");
			return false;
		}
		
		int limit = 0;
		String SQLTimeLimitStr = "";
		SQLTimeLimitStr = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec", "SQLTimeLimit", "0");
		try
		{
      limit = Integer.parseInt(SQLTimeLimitStr);
		}
		catch (NumberFormatException nfe)
		{
    Helper.ERRORLOG("Strange number in self.rec SQLTimeLimit:" + SQLTimeLimitStr);
		}
		
		PreparedStatement ps = null;
		try
		{
			ps = IMEnv.getDB().prepareStatement(m_countQuery);
			setQueryParameters(ps);
      if (limit != 0)
      {
        Helper.DEBUG("SQLTimeLimit found:" + limit);
        ps.setQueryTimeout(limit);
      }
      ResultSet n = ps.executeQuery();
			// With no row, m_numOfResult keeps its old value, possibly -1, which makes the method
			// return false.
			if (n.next())
				m_numOfResult = n.getInt("NUMOFREC");
		}
	    catch (MySQLTimeoutException me_te)
	    {
	      Helper.ERRORLOG("Query is too slow, didn't run (limit is "+limit+" seconds): " + m_countQuery);
	      Helper.debugTrace();
	      // Setting 0 rather than -1 stops countAll from re-running a count that timed out.
	      m_numOfResult = 0;
	      try
	      {
	        if (null != ps)
	        {
	          ps.close();
	        }
	      }
	      catch (SQLException e)
	      {
	        Helper.ERRORLOG("SQLResult.runCountQuery", "query "+m_countQuery+" caused "+Helper.throwable2String(e));
	        return false;
	      }
	      if ((IMSession.getSession().sessionVariables != null)&&( "true".equals(IMSession.getSession().sessionVariables.getProperty("httpIface")) || "true".equals(IMSession.getSession().sessionVariables.getProperty("actionJsp"))))
	      {
	        try
	        {
	          IfaceToolbox.printError(IMSession.getSession(), IfaceToolbox.ErrorType.Transient, "The query is too slow. Maxtime is "+limit+" seconds, query is:" + m_countQuery);
	        }
	        catch (IOException ioe)
	        {
	          Helper.ERRORLOG(Helper.throwable2String(ioe));
	        }
	      }
	      else
	      {
	        try
	        {
	          IMSession.getSession().out.println("<script language=\"JavaScript\">document.location=\"/main/slowerror.jsp?cQuery=" + Helper.URLEncode(m_countQuery) + "&cSeconds=" + limit + "\";</script>");
	        }
	        catch (IOException ioe)
	        {
	          Helper.ERRORLOG(Helper.throwable2String(ioe));
	        }
	      }
        return false;
	    }
		catch (SQLException e)
		{
			Helper.ERRORLOG("SQLResult.runCountQuery", "query "+m_countQuery+" caused "+Helper.throwable2String(e));
			return false;
		}
		finally
		{
			try
			{
				if (null != ps)
					ps.close();	// closes its result set too
			}
			catch (SQLException e)
			{}
		}
		return m_numOfResult > -1;
	}

	protected boolean nextRow()
	{
		// Before generateResult, or after close or a timeout, there are no rows.
		if (null == m_rs)
			return false;
		boolean ret = false;
		try
		{
			ret = m_rs.next();
		}
		catch (SQLException e)
		{
			// Wraps SQL errors as unchecked exceptions, since this method declares none.
			throw new RuntimeException(Helper.throwable2String(e));
		}
		return ret;
	}

	public void close()
	{
		if (null != m_rs)
			try
			{
				// Under JDBC, closing the statement also closes its result set, so one call
				// releases both.
				m_rs.getStatement().close();	// closes m_rs too
				m_rs = null;
			}
			catch (SQLException e)
			{}
	}

	public boolean reset()
	{
		if (null == m_rs)
			return false;
		boolean ret = true;
		try
		{
			// JDBC makes beforeFirst throw on a forward-only result set; that case and any other
			// failure return false.
			m_rs.beforeFirst();
		}
		catch (SQLException e)
		{
			ret = false;
		}
		
		return ret;
	}
	
	public String getFldVal(String sFldName, String defValue)
	{
    return getFieldValue(sFldName, defValue);
	}

	public List<String> getFldsVal(List<String> lFldNames, String defValue)
	{
		List<String> ret = new Vector<String>();
  	for(String fldName:lFldNames) {
     	ret.add(getFldVal(fldName, defValue));
  	}
  	return ret;
	}
  
	protected String getFieldValue(String sFieldName, String defValue)
	{
    // Returns null, not defValue, when no rows are loaded. defValue is returned only when the
    // field has no DB name.
    if (m_rs == null)
      return null;
		try
		{
            String dbName = m_sqlFilter.getDbName(sFieldName);
			if (dbName == null)
				return defValue;
			// Composite fields join their columns with "_", and NULL counts as empty. Values "1"
			// and NULL give "_1_" and then "1_".
			StringTokenizer st = new StringTokenizer(dbName, ",");
			String ret = "";
			while (st.hasMoreTokens())
			{
				String name = st.nextToken();
				String s = m_rs.getString(name);
				if (s == null)
					s = "";
				ret += "_"+s;
			}
			if (ret.length() > 0)
				ret = ret.substring(1);
			return ret;
		}
		catch (SQLException e)
		{
			Helper.DEBUG("SQLResult.getFieldValue", Helper.toString(e));
			// On an SQL error the exception text is returned as the field value.
			return e.toString();
		}
	}

	protected String[] getFieldValues(String sFieldName)
	{
		String v[] = new String[1];
		String s = getFieldValue(sFieldName, null);
		// Null when no result set is open; otherwise a single-element array.
		if (s == null)
			return null;
		v[0] = s;
		return v;
	}
	
	public int countAll()
	{
		// A failed count leaves -1, so every later call tries the count again.
		if (0 > m_numOfResult)
			runCountQuery();
		return m_numOfResult;
	}
	
	public String getDebug()
	{
		return super.getDebug()+"\nSelect Query: "+m_selectQuery+"\nCount Query: "+m_countQuery+"\n";
	}
	
	public String [] getIDFields()
	{
		if ( m_idFields == null ) {
			return super.getIDFields();
		} else {
			return m_idFields;
		}
	}
}
