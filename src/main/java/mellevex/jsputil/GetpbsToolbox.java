package mellevex.jsputil;

import java.io.IOException;
import java.sql.SQLException;
import mellevex.exception.IMException;

/** Study downloads. */
public class GetpbsToolbox {

  public static String getETag(String studyUID) throws SQLException, IOException, IMException {
      throw new UnsupportedOperationException("part 06");
  }
}
