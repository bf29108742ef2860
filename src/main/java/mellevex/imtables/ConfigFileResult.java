/*
 * Splits a UTF-8 file into blank-line-separated blocks and parses each as properties; next() moves
 * to the following non-empty block, whose keys getValue reads, so next() must come first.
 */
package mellevex.imtables;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import mellevex.tables.Result;

/** The rows of a configuration file: blocks of <tt>COLID=value</tt> lines, separated by empty lines. */
public class ConfigFileResult extends Result {

  private final String[] m_blocks;
  private int m_row = -1;
  private Properties m_current;

  public ConfigFileResult(String path) throws IOException {
    // Blocks end where a line break, whitespace-only text and another line break meet, e.g.
    // "A=1\n\nB=2" gives two blocks.
    m_blocks = new String(Files.readAllBytes(Paths.get(path)), "UTF-8").split("\\r?\\n\\s*\\r?\\n");
  }

  public boolean next() {
    while (++m_row < m_blocks.length) {
      m_current = new Properties();
      try {
        m_current.load(new StringReader(m_blocks[m_row]));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      // Blocks holding only comments or whitespace load no keys and are skipped.
      if (!m_current.isEmpty())
        return true;
    }
    return false;
  }

  public String getValue(String colid) {
    return m_current.getProperty(colid);
  }
}
