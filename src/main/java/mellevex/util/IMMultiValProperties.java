package mellevex.util;

import java.io.IOException;
import java.io.OutputStream;

/** A rec file whose values are lists of lines. */
public class IMMultiValProperties {

  public void recRead(String path) throws IOException {
    throw new UnsupportedOperationException("part 06");
  }

  public boolean containsKey(String key) throws IOException {
    throw new UnsupportedOperationException("part 06");
  }

  public String[] getPropertyArray(String key) throws IOException {
    throw new UnsupportedOperationException("part 06");
  }

  public void setPropertyArray(String key, String[] values) throws IOException {
    throw new UnsupportedOperationException("part 06");
  }

  public void recSave(OutputStream out) throws IOException {
    throw new UnsupportedOperationException("part 06");
  }
}
