package mellevex.tables;

import java.util.Properties;

/** Describes a table page: its parameters, properties, field manager and package. */
public class TableDescriptor {

  public TableDescriptor() {
    throw new UnsupportedOperationException("part 06");
  }

  public TableDescriptor(String page, boolean a, boolean b, boolean c, boolean d) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setTableParams(TableParams params) {
    throw new UnsupportedOperationException("part 06");
  }

  public TableParams getTableParams() {
    throw new UnsupportedOperationException("part 06");
  }

  public void setTableProperties(Properties props) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setFieldManager(FieldManager fm) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setTablePackage(String pkg) {
    throw new UnsupportedOperationException("part 06");
  }

  public void setSortDepth(int depth) {
    throw new UnsupportedOperationException("part 06");
  }
}
