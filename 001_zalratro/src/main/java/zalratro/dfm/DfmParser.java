/*
 * Parses the text form of a component layout into a tree of ObjectImage nodes, then replays that
 * tree to an Iteration. parse reads the first token and descends recursively: each object block
 * yields a header, a run of properties and nested child objects. Properties hold scalar values or
 * lists of sub-values. bypass must follow a successful parse; it calls start, then for each object
 * startObject, its properties with their items, its children depth-first and endObject, and
 * finally end. Both passes share the root node, and the tokenizer consumes the input stream once.
 */
package zalratro.dfm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class DfmParser {

  /**
   * Value type codes stored on each PropertyImage; Dfm2Xml writes them out as the type attribute.
   */
  public final static int DFM_PROPTYPE_UNKNOWN = 0;
  public final static int DFM_PROPTYPE_NUMBER = 1;
  public final static int DFM_PROPTYPE_IDENT = 2;
  public final static int DFM_PROPTYPE_STRING = 3;
  public final static int DFM_PROPTYPE_SET = 4;
  public final static int DFM_PROPTYPE_LIST = 5;
  public final static int DFM_PROPTYPE_BINARY = 6;
  public final static int DFM_PROPTYPE_COLLECTION = 7;

  private DfmStreamTokenizer parser;
  private ObjectImage root;

  public DfmParser(final InputStream in) throws UnsupportedEncodingException {
    this.root = new ObjectImage();
    // The bytes are decoded with the cp1251 charset before tokenizing; an unsupported charset name
    // surfaces here as UnsupportedEncodingException.
    this.parser = new DfmStreamTokenizer(new InputStreamReader(in, "cp1251"));
  }

  public ObjectImage getRoot() {
    return this.root;
  }

  public String getClsName() {
    return this.root.getClsName();
  }

  public Object getObjName() {
    return this.root.getObjName();
  }

  public long getOrderModifier() {
    return this.root.getOrderModifier();
  }

  public void parse() throws DfmParserException, IOException {
    // The first token must be read before the recursive parse, which expects the current token to
    // be the object keyword.
    this.parser.nextToken();
    this.parse(this.root);
  }

  public void bypass(final Iteration iter) throws DfmParserException {
    iter.start();
    this.bypassObject(iter, this.root);
    iter.end();
  }

  private void bypassObject(final Iteration iter, final ObjectImage image) throws DfmParserException {
    iter.startObject(image);
    // All properties of an object are reported before any of its child objects.
    for(int i=0; i<image.getPropertys().size(); i++) {
      this.bypassProperty(iter, image, (PropertyImage)image.getPropertys().get(i));
    }
    for(int i=0; i<image.getChilds().size(); i++) {
      this.bypassObject(iter, (ObjectImage)image.getChilds().get(i));
    }
    iter.endObject(image);
  }

  private void bypassProperty(final Iteration iter, final ObjectImage image, final PropertyImage pimage) throws DfmParserException {
    iter.startProperty(image, pimage);
    switch(pimage.getType()) {
      case DFM_PROPTYPE_COLLECTION:
        // Collection items are ObjectImage nodes, while list and set items are PropertyImage
        // values, so each goes to the matching startPropertyItem overload. Scalar types get no
        // item callbacks and go straight to endProperty.
        for(int i=0; i<pimage.getList().size(); i++) {
          final ObjectImage itm = (ObjectImage)pimage.getList().get(i);
          iter.startPropertyItem(image, pimage, itm);
          iter.endPropertyItem(image, pimage, itm);
        }
        break;
      case DFM_PROPTYPE_LIST:
      case DFM_PROPTYPE_SET:
        for(int i=0; i<pimage.getList().size(); i++) {
          final PropertyImage sub = (PropertyImage)pimage.getList().get(i);
          iter.startPropertyItem(image, pimage, sub);
          iter.endPropertyItem(image, pimage, sub);
        }
        break;
    }
    iter.endProperty(image, pimage);
  }

  /**
   * Keywords are matched case-insensitively. Properties are read until END or a nested object
   * keyword; after that only child objects may follow, and each is created with new
   * ObjectImage(obj) so it attaches itself to obj. The final nextToken consumes END, so the caller
   * sees the token after the block.
   */
  private void parse(final ObjectImage obj) throws DfmParserException, IOException {
    //
    // 'OBJECT' | 'INHERITED' | 'INLINE' Header Property END
    //

    if(!this.parser.sval.equalsIgnoreCase("INHERITED") &&
    !this.parser.sval.equalsIgnoreCase("INLINE") &&
    !this.parser.sval.equalsIgnoreCase("OBJECT"))
      throw new DfmParserException("DFM: Missing OBJECT or INLINE or INHERITED");
    // Consumes the keyword so that parseHeader starts on the first name.
    this.parser.nextToken();

    // Header
    this.parseHeader(obj);

    // Property
    while(!this.parser.sval.equalsIgnoreCase("END") &&
    !this.parser.sval.equalsIgnoreCase("INHERITED") &&
    !this.parser.sval.equalsIgnoreCase("INLINE") &&
    !this.parser.sval.equalsIgnoreCase("OBJECT"))
      this.parseProperty(obj);

    //   Object
    while(!this.parser.sval.equalsIgnoreCase("END"))
      this.parse(new ObjectImage(obj));

    // End
    this.parser.nextToken();
  }

  private void parseProperty(final ObjectImage obj) throws DfmParserException, IOException {
    //
    // Ident [ '.' Ident ] '=' Value
    //

    // Ident
    final PropertyImage prop = new PropertyImage();
    // The name must be a word token; a dotted second part is joined with '.' into one name, as in
    // Font.Size.
    this.checkToken(DfmStreamTokenizer.TT_WORD);
    if(this.parser.sval == null)
      throw new DfmParserException("DFM: name property is empty");
    else
      prop.setName(parser.sval);
    this.parser.nextToken();

    // [ '.' Ident ]
    if(this.parser.ttype == '.') {
      this.parser.nextToken();
      this.checkToken(DfmStreamTokenizer.TT_WORD);
      prop.setName(prop.getName() + '.' + this.parser.sval);
      this.parser.nextToken();
    }

    // '='
    this.checkToken('=');
    this.parser.nextToken();

    // Value
    this.parseValue(prop);

    // End
    obj.getPropertys().add(prop);
  }

  private void parseValue(final PropertyImage prop) throws DfmParserException, IOException {
    this.parseValue(prop, true);
  }

  /**
   * next controls whether the token after the value is read; list elements pass false because the
   * list loop decides how to advance.
   */
  private void parseValue(final PropertyImage prop, boolean next) throws DfmParserException, IOException {
    // After the custom string or hex readers, ttype can hold a raw whitespace character instead of
    // a token; this moves it to the next visible character.
    this.parser.skipWhitespace();

    switch (this.parser.ttype) {
      case DfmStreamTokenizer.TT_WORD:
        prop.setValue(this.parser.sval);
        prop.setType(DfmParser.DFM_PROPTYPE_IDENT);
        break;
      case DfmStreamTokenizer.TT_NUMBER:
        prop.setValue(this.parser.nval);
        prop.setType(DfmParser.DFM_PROPTYPE_NUMBER);
        break;
      case '\'':
      case '#':
        // A quote or '#' switches the tokenizer into its string reader for one token; that reader
        // joins quoted parts and #-codes into sval.
        this.parser.setUnicodeChars(true);
        this.parser.nextToken();
        prop.setValue(this.parser.sval);
        prop.setType(DfmParser.DFM_PROPTYPE_STRING);
        break;
      case '{':
        // '{' switches to hex mode for one token; sval gets the hex digits and ttype gets the
        // character that ended them.
        this.parser.setHexMode(true);
        this.parser.nextToken();
        prop.setValue(this.parser.sval);
        prop.setType(DfmParser.DFM_PROPTYPE_BINARY);
        break;
      case '[':
        this.parser.nextToken();
        // "[]" yields an empty set. Otherwise the elements are words, typed STRING, or numbers,
        // separated by commas: "[a, 2]" gives two sub-values.
        if (this.parser.ttype == ']') {
          prop.setType(DfmParser.DFM_PROPTYPE_SET);
        }
        else {
          while (true) {
            final PropertyImage subprop = new PropertyImage();
            if (this.parser.ttype != DfmStreamTokenizer.TT_NUMBER) {
              subprop.setType(DfmParser.DFM_PROPTYPE_STRING);
              this.checkToken(DfmStreamTokenizer.TT_WORD);
              subprop.setValue(this.parser.sval);
            }
            else {
              subprop.setType(DfmParser.DFM_PROPTYPE_NUMBER);
              subprop.setValue(this.parser.nval);
            }
            prop.getList().add(subprop);
            this.parser.nextToken();
            if (this.parser.ttype == ']')
              break;
            this.checkToken(',');
            this.parser.nextToken();
          }
          prop.setType(DfmParser.DFM_PROPTYPE_SET);
        }
        break;
      case '(':
        this.parser.nextToken();
        while(this.parser.ttype != ')') {
          final PropertyImage subprop = new PropertyImage();
          subprop.setType(DfmParser.DFM_PROPTYPE_STRING);
          this.parseValue(subprop, false);
          // Word and number elements leave ttype on their own token and need nextToken. Strings
          // and binaries leave ttype on the raw character that follows, so only line breaks are
          // skipped.
          if(subprop.getType() == DfmParser.DFM_PROPTYPE_NUMBER || subprop.getType() == DfmParser.DFM_PROPTYPE_IDENT)
            this.parser.nextToken();
          else
            this.parser.skipEOL();
          prop.getList().add(subprop);
        }
        prop.setType(DfmParser.DFM_PROPTYPE_LIST);
        break;
      case '<':
        this.parser.nextToken();
        // Each entry is "item", an optional [n] order modifier, its properties, then "end". The
        // closing '>' is consumed by the nextToken at the end of parseValue.
        while(this.parser.ttype != '>') {
          if(!this.parser.sval.equalsIgnoreCase("item"))
            throw new DfmParserException("DFM: symbol item is missing(" + prop.getName() + "=?)");
          this.parser.nextToken();

          final ObjectImage item = new ObjectImage();
          item.setOrderModifier(this.parseOrderModifier());
          while(!this.parser.sval.equalsIgnoreCase("end"))
            this.parseProperty(item);
          prop.getList().add(item);
          // Consumes the item's "end" so that the loop sees either the next "item" or '>'.
          this.parser.nextToken();
        }
        prop.setType(DfmParser.DFM_PROPTYPE_COLLECTION);
        break;
      default:
        throw new DfmParserException("DFM: Invalid property value (" + prop.getName() + "=?)");
    }
    if(next)
      this.parser.nextToken();
  }

  private void parseHeader(ObjectImage obj) throws DfmParserException, IOException {
    //
    // Ident [ ':' Ident ] [ '[' Number ']']
    //

    // Ident
    this.checkToken(DfmStreamTokenizer.TT_WORD);
    obj.setClsName(this.parser.sval);
    obj.setObjName(null);
    this.parser.nextToken();

    // [ ':' Ident ]
    if(this.parser.ttype == ':') {
      this.parser.nextToken();
      // With a colon, the first word was the object name and the second is the class: "object
      // Main: TBox" gives objName Main and clsName TBox. Without a colon, objName stays null.
      obj.setObjName(obj.getClsName());
      obj.setClsName(this.parser.sval);
      this.parser.nextToken();
    }

    // [ '[' Number ']']
    obj.setOrderModifier(this.parseOrderModifier());
  }

  /**
   * Returns -1 when there is no "[n]"; "[3]" yields 3, rounded from the tokenizer's double.
   */
  private long parseOrderModifier() throws IOException, DfmParserException {
    if (this.parser.ttype != '[')
      return -1;
    this.parser.nextToken();
    this.checkToken(DfmStreamTokenizer.TT_NUMBER);
    long ret = Math.round(this.parser.nval);
    this.parser.nextToken();
    this.checkToken(']');
    this.parser.nextToken();
    return ret;
  }

  /**
   * Only the four tokenizer type codes get specific messages; an expected character such as '=' or
   * ']' reports "Unexpected symbol".
   */
  private void checkToken(int tt) throws DfmParserException {
    if(this.parser.ttype != tt) {
      switch(tt) {
        case DfmStreamTokenizer.TT_NUMBER: throw new DfmParserException("Number expected");
        case DfmStreamTokenizer.TT_WORD: throw new DfmParserException("Word expected");
        case DfmStreamTokenizer.TT_EOL: throw new DfmParserException("End of line expected");
        case DfmStreamTokenizer.TT_EOF: throw new DfmParserException("End of file expected");
        default: throw new DfmParserException("Unexpected symbol");
      }
    }
  }
}
