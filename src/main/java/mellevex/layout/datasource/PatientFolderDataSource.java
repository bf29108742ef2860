/*
 * Serves layout field values from a list of studies for the base study's patient, with a shared
 * repeat pointer choosing the current row. The constructor picks one of two modes: a single-row
 * result for a shortcut study, or a prior-study result. For the prior-study result it may run a
 * retrieve-manager pass that collects auto-retrieve studies, then rewinds and scans for the base
 * study's row position. getValue always reads whichever row the pointer is on, so any
 * setRepeatPointer or setToBase call changes what later reads return. getBaseValue restores the
 * pointer after it reads.
 */
package mellevex.layout.datasource;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.FieldValueProvider;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class PatientFolderDataSource extends LayoutDataSource implements FieldValueProvider
{
	private final Result m_result;
	private final int m_basePos;
	private final Set<String> m_relevStudySet;
	private final String m_baseStudy;
	private final boolean m_isShortcut;
	private final boolean m_localOnly;
	private int m_iPointer;
	public PatientFolderDataSource(String baseStudy, IMSession session, boolean localOnly) throws SQLException, IMException
	{
		super(session);
		// noSourceStudyDB stays true unless a source study DB is found for the base study. Any throwable from
		// the lookup also leaves it true.
		boolean noSourceStudyDB = true;
		try
		{
			String sourceStudyDB = StudyToolbox.getSourceStudyDB(baseStudy, true);
			if (null != sourceStudyDB)
				noSourceStudyDB = false;
		}
		catch (Throwable e)
		{	// if the source study DB cannot be determined, keep noSourceStudyDB true
		}
		m_baseStudy = baseStudy;
		// This is true only when a source study DB was found and the base study differs from its
		// source study. A failed lookup leaves noSourceStudyDB true, which forces false.
		m_isShortcut = !noSourceStudyDB && !m_baseStudy.equals(StudyToolbox.getSourceStudy(baseStudy));
		// The caller's localOnly is kept only for a non-shortcut study that has a source study DB;
		// in every other case it becomes false.
		m_localOnly = !m_isShortcut && !noSourceStudyDB ? localOnly : false;
		m_relevStudySet = new HashSet<String>();
		if (m_isShortcut)
		{
			m_result = StudyToolbox.getSingleStudyResult(session, baseStudy);
			// Moves onto the single row so reads work without a pointer, because setRepeatPointer
			// does nothing in shortcut mode.
			m_result.next();
			m_relevStudySet.add(baseStudy);
			m_basePos = 0;
			m_iPointer = 0;
			return;
		}
		TableParams tableParams = PriorToolbox.createTableParams(session);
		tableParams.setCalcOnDemand();
		tableParams.setPageSize(-1);
		
		if (!noSourceStudyDB && !m_isShortcut)
		{	
			// this query excludes the shortcut studies in the DB
			Properties filters = new Properties();
			filters.setProperty("DRVD", "!\"shortcut\"");
			tableParams.setFilters(filters);   
		}
		tableParams.setFields(IMBaseFieldManager.getColidSet(DBLayoutFactory.studyTable).toArray(new String[0]));
		
		// simple PatientFolder with same patient as study
		m_result = PriorToolbox.getPriorResult(session, baseStudy, tableParams, m_localOnly ? 1 : 0 , null, false);
		if (!m_localOnly)
		{
		    PriorRetrieveManager.SinglePriorRetrieveManager singleRetrieveManager = PriorRetrieveManager.createSingleRetrieveManager(session, baseStudy);
		    singleRetrieveManager.process((RelevantResult) m_result, session);
	
		    // This first pass fills the set behind isRelevant. In local-only mode it never runs,
		    // so isRelevant returns false for every study.
		    while (m_result.next())
	    	{
		    	String studyUI = m_result.getValue("SYUI");
		    	if (singleRetrieveManager.isAutoRetrieveStudy(studyUI))
		    		m_relevStudySet.add(studyUI);
	    	}
		    
		    // Without this rewind, the base-position scan below would start after the last row and
		    // find nothing.
		    m_result.reset();   // rewind the result
		}
		// basePos ends as the zero-based row of the base study. For example, if it is the third
		// row, basePos is 2. If the study is absent, basePos ends on the last row, or stays -1 for
		// an empty result.
		int basePos = -1;
	    while (m_result.next())
	    {
	    	basePos++;
	    	String studyUI = m_result.getValue("SYUI");
	    	
	    	if (baseStudy.equals(studyUI))
	    		break;
	    }
	    m_basePos = basePos;
	    ((RelevantResult)m_result).setCurrentRow(0);
	    m_iPointer = 0;
	}
	
	public boolean isLocalOnly()
	{
		return m_localOnly;
	}
	
	public String getValue_(FieldPointer fieldPointer)
	{
	    return m_result.getValue(fieldPointer.m_sfieldID);
	}
	public String getValue(String field)
	{
	    return m_result.getValue(field);
	}
	public String getBaseValue(String field)
	{
		if (m_isShortcut)
			return getValue(field);
		
		// Saves and restores the pointer so a caller that is walking the rows is not moved.
		// setRepeatPointer throws here if m_basePos is -1.
		int oldRepeatPointer = getRepeatPointer(null);
		setRepeatPointer(null, m_basePos);
		String value = m_result.getValue(field);
		setRepeatPointer(null, oldRepeatPointer);
		return value;
	}
	public boolean isRelevant(String study)
	{
		return m_relevStudySet.contains(study);
	}

	public int getRepeatCount(SourcePointer sp)
	{
		return m_result.countAll();
	}

	public int getRepeatPointer(SourcePointer sp)
	{
		return m_iPointer;
	}

	public void setRepeatPointer(SourcePointer sp, int i)
	{
		if (m_isShortcut)
			return;
	    // The result checks the index. m_iPointer changes only when the row was accepted, so it
	    // always matches a valid row.
	    if (((RelevantResult)m_result).setCurrentRow(i))
	    {
	    	m_iPointer = i;
	    	return;
	    }
	    throw new RuntimeException("RepeatPointerIndex out of range.");
	}

	@Override
	public String getFormInputName(FieldPointer f)
	{
		return null;
	}

	@Override
	public boolean isEditable(FieldPointer f)
	{
		return false;
	}

	public boolean isEditable(SourcePointer cp)
	{
		return false;
	}
	
	public String getRecordSource()
	{
		return m_result.getRecordSource();
	}

	public String getBaseStudy()
	{
		return m_baseStudy;
	}

	public void setToBase()
    {
        // This finds the base row by a fresh scan rather than by m_basePos, and leaves the pointer
        // there. In shortcut mode setRepeatPointer is a no-op, so each pass reads the single row.
        for(int i = 0; i < getRepeatCount(null); i++)
        {
            setRepeatPointer(null, i);
            if (m_baseStudy.equals(getValue("SYUI")))
                return;
        }
        throw new RuntimeException("Base study not found in " + getClass().getName());
    }
}
