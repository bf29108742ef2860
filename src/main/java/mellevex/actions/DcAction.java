package mellevex.actions;

import java.io.IOException;
import mellevex.imsession.IMSession;

/** An action that a user list runs on its studies. */
public class DcAction {

  public String getReqRights() {
      throw new UnsupportedOperationException("part 06");
  }

  public void setList(String user, String list) {
      throw new UnsupportedOperationException("part 06");
  }

  public String getFID() {
      throw new UnsupportedOperationException("part 06");
  }

  public String getName() {
      throw new UnsupportedOperationException("part 06");
  }

  public boolean isEnable() {
      throw new UnsupportedOperationException("part 06");
  }

  public void generateCurrentStateTmpFile(IMSession session) throws Exception {
      throw new UnsupportedOperationException("part 06");
  }

  public void generateAddList(IMSession session) {
      throw new UnsupportedOperationException("part 06");
  }

  public void renameStateTmpFile(IMSession session) {
      throw new UnsupportedOperationException("part 06");
  }

  public void rename(String newName) throws IOException {
      throw new UnsupportedOperationException("part 06");
  }

  public String delete() throws IOException {
      throw new UnsupportedOperationException("part 06");
  }
}
