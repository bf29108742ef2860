package mellevex.dotcom;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** Standard tree object for representing config file structure.
    This is nothing but a <tt>DCCompositeField</tt> with a char array-based loading and an output method and parser.

    @see DCCompositeField
    @see DCContainerField
    @see DCSimpleField
    @see DCItemField
 */
public class DCRoot extends DCCompositeField {

  public DCRoot(String name) {
    super(name);
  }

  /** Writes the configuration data as text to <tt>wr</tt>.*/
  public void save( Writer wr) throws IOException {
    write(wr, 0);
  }

  /** Writes the configuration data as text to file <tt>fileName</tt>.*/
  public void save( String fileName) throws IOException {
    FileWriter wr = new FileWriter(fileName);
    save(wr);
    wr.close();
  }

  /**
     Parses the configuration data from the char array <tt> content </tt>.
     Puts the resulting structure to the fields of the current object.
     @throws DCException if the record parsed is inconsistent.
   */
  private void parse(char[] content) throws DCException {

    // Expects optional whitespace, '<', optional whitespace, then the root name ended by
    // whitespace or '>'. The name must equal m_name.
    int p = 0,p2 = 0;
    // find <rootname
    if (content.length == 0 )
      throw new DCException("Config file does not contain root field");

    p = skipWhiteSpaces(content, 0);
    if (p + 1 >= content.length || content[p] != '<')
      throw new DCException("Config file does not contain root field");
    if (content[p+1] == '/')
      throw new DCException("Config file contains invalid root field");

    p2 = skipWhiteSpaces(content, p+1);
    for (p = p2; p < content.length && Character.isWhitespace(content[p]) == false && content[p] != '>';p++)
      ;
    
    String rootname = new String(content,p2,p-p2).trim();
    if (m_name.equals(rootname) == false)
      throw new DCException("Invalid name for root field: "+rootname+" ["+m_name+"]");
   
    // Parsing of the body resumes one char past the char that ended the root name.
    read(content, p+1);
  }


  /** Loads data from (XML) parsing <tt>s</tt>. */
  public void parseFrom(String s) throws DCException {
    parse(s.toCharArray());
  }

  /** Loads data from file <tt>inf</tt>. */
  void load(File inf) throws IOException,DCException {
    char[] content = new char[(int) inf.length()];
    FileReader rdr = new FileReader(inf);
    for (int n = 0, r; n < content.length && (r = rdr.read(content, n, content.length - n)) > 0; n += r)
      ;
    rdr.close();
    parse(content);
  }


  /** Loads data from file with name <tt>fname</tt>. */
  void load( String fname ) throws IOException,DCException {   load(new File(fname)); }

}
