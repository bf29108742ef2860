/*
 * Renders one table cell for a relevant-study checkbox column. In local mode, a checkbox appears
 * only for LOCAL records whose status does not start with "-", or for any LOCAL record in worklist
 * mode. Otherwise, a checkbox is offered for remote studies and is pre-checked when the retrieve
 * manager auto-retrieves the study. Local or staged studies get a check or cross image in debug
 * mode, and a blank cell otherwise.
 */
package mellevex.imtables;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.StoreState;

import java.io.IOException;

public class RelevantCheckbox extends CheckboxAction {

  PriorRetrieveManager.SinglePriorRetrieveManager m_retrieveManager;
  boolean m_isLocal, m_isDebug, m_isWorklist;

  public RelevantCheckbox (TableProperties tp,
                           String htmlKey,
                           String resultKey,
                           PriorRetrieveManager.SinglePriorRetrieveManager retrieveManager,
                           boolean isLocal,
                           boolean isDebug) {
    this(tp, htmlKey, resultKey, retrieveManager, isLocal, isDebug, false);
  }

  public RelevantCheckbox (TableProperties tp,
                           String htmlKey,
                           String resultKey,
                           PriorRetrieveManager.SinglePriorRetrieveManager retrieveManager,
                           boolean isLocal,
                           boolean isDebug,
                           boolean isWorklist) {
    super(tp, htmlKey, resultKey, null);
    m_retrieveManager = retrieveManager;
    m_isLocal = isLocal;
    m_isDebug = isDebug;
    m_isWorklist = isWorklist;
  }

  public String getContent( IMSession is,
                            Result r,
                            String previousContent) throws IOException {
    StringBuffer sb = new StringBuffer("");
    String value = null, recordSource = r.getRecordSource();

    if (m_field!=null) value = r.getValue(m_field);
    if (m_isLocal) {
      // The default "---" makes a missing status count as starting with "-", which hides the
      // checkbox outside worklist mode.
      String status = r.getValue("STAT", "---");
      if ("LOCAL".equals(recordSource) && (m_isWorklist || ! status.startsWith("-"))) {
        sb.append(getCheckbox(m_name, value, false));
      } else {
        sb.append("&nbsp;");
      }
    } else {
      boolean retrieveChecked = false;
      String syui = r.getValue("SYUI");
      if (m_retrieveManager!=null) {
        retrieveChecked = m_retrieveManager.isAutoRetrieveStudy(syui);
      }
      StoreState storeState = new StoreState(syui);
      try {
        storeState.load();
      } catch (IMException ime) { /* a store state that cannot be loaded is ignored */ }

      boolean staged = "Staged".equals(storeState.getAttribute("StageState", "None"));

      if ("LOCAL".equals(recordSource) || staged) {
        if (m_isDebug) {
          if (retrieveChecked)
            sb.append ("<CENTER><IMG SRC=\"/imadmin/art/check.gif\" border=0></CENTER>");
          else
            sb.append ("<CENTER><IMG SRC=\"/imadmin/art/cross.gif\" border=0></CENTER>");
        } else {

          sb.append("&nbsp;");
        }
      } else {
        String remoteAet = r.getValue("RSRC");
        // The checkbox value carries the remote source AET, a space, then the field value, so both
        // reach the submitted form.
        sb.append(getCheckbox(m_name, remoteAet + " " + value, retrieveChecked));
      }
    }
    return sb.toString();
  }
}
