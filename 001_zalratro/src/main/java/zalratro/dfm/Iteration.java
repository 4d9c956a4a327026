/*
 * Callback interface that DfmParser.bypass drives over a parsed tree. start and end bracket the
 * walk, startObject/endObject bracket each object and startProperty/endProperty each property. The
 * item pairs cover each element of a collection (ObjectImage overloads) or of a list or set
 * (PropertyImage overloads), always start before end.
 */
package zalratro.dfm;

public interface Iteration {

  public void start() throws DfmParserException;

  public void end() throws DfmParserException;

  public void startObject(final ObjectImage image) throws DfmParserException;

  public void endObject(final ObjectImage image) throws DfmParserException;

  public void startProperty(final ObjectImage image, final PropertyImage pimage) throws DfmParserException;

  public void endProperty(final ObjectImage image, final PropertyImage pimage) throws DfmParserException;

  public void startPropertyItem(final ObjectImage image, final PropertyImage pimage, final ObjectImage item) throws DfmParserException;

  public void startPropertyItem(final ObjectImage image, final PropertyImage pimage, final PropertyImage item) throws DfmParserException;

  public void endPropertyItem(final ObjectImage image, final PropertyImage pimage, final ObjectImage item) throws DfmParserException;

  public void endPropertyItem(final ObjectImage image, final PropertyImage pimage, final PropertyImage item) throws DfmParserException;

}
