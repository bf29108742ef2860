package mellevex.imtables;

import java.io.IOException;
import java.sql.SQLException;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;

/** The studies of a worklist. */
public class WorklistResult extends Result {

  public WorklistResult(IMSession session, TableDescriptor td, boolean ignoreHardCodedFilters, boolean flag) {
    throw new UnsupportedOperationException("part 06");
  }

  public WorklistResult(IMSession session, WorklistTableParams params) throws IMException {
    throw new UnsupportedOperationException("part 06");
  }

  public boolean next() {
    throw new UnsupportedOperationException("part 06");
  }

  public String getValue(String colid) {
    throw new UnsupportedOperationException("part 06");
  }

  public String[] getNeighbourRowsByValues(String[] sortingValues, QueryPart part) throws SQLException {
    throw new UnsupportedOperationException("part 06");
  }

  public void addToWhereClause(QueryPart part) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setRequiredFields(String[] fields) {
    throw new UnsupportedOperationException("part 06");
  }

  public Object getIncrementalContext() {
    throw new UnsupportedOperationException("part 06");
  }

  public void ignoreGlobalRestriction() {
    throw new UnsupportedOperationException("part 06");
  }

  public void ignoreRequiredFields() {
    throw new UnsupportedOperationException("part 06");
  }

  public String getPrefetchFieldValue(String column) throws SQLException, IOException, IMException {
    throw new UnsupportedOperationException("part 06");
  }

  public boolean isExpanded() throws SQLException, IOException, IMException {
    throw new UnsupportedOperationException("part 06");
  }

  public SingleRowResult[] expandRow(IMSession session, boolean flag) throws SQLException, IOException, IMException {
    throw new UnsupportedOperationException("part 06");
  }

  public TableDescriptor getDescriptor() {
    throw new UnsupportedOperationException("part 06");
  }
}
