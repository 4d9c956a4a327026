/*
 * Builds an HTML response by assembling a DynamicDocument from configured SQL, XML and Java data
 * sources and running it through a pooled XSLT Transformer. loadConfig fills the three source
 * lists from the config element's children, and load or loadData builds the document for each
 * request or takes it from the session. toWriter borrows a Transformer, applies the per-thread
 * parameters and pushes a TransformerContext onto a per-thread stack while the transform runs. The
 * static getContext lets code running inside a transform, including a nested toWriter call, reach
 * the current request and reuse the enclosing deferred output.
 */
package ServiceClass;

import zalratro.utils.Pool;
import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//динамический HTML ресурс
abstract public class DynamicHTMLResource extends CharacterStreamResource implements Pool.Factory<Transformer> {
  /**
   * Defaults copied into each SQL source by loadConfig; timezone and locale start from locator
   * properties in init, and loadOptions can replace the timezone. Values changed after loadConfig
   * has run do not reach SQL sources already built.
   */
  protected boolean defaultTrimData=true;
  protected String defaultTimeZone=null;
  protected String defaultLocale=null;
  
//sql data source
  protected final List<SQLData> sql=new ArrayList<SQLData>();

//xml data source
  protected final List<XMLData> xml=new ArrayList<XMLData>();

//java code data source
  protected final List<JavaData> java=new ArrayList<JavaData>();

  /**
   * When true, load keeps the built document in the HTTP session and reuses it on later requests;
   * when false, any stored copy is removed on each load.
   */
  protected boolean cache=false;
  
  public DynamicHTMLResource(){
    setContentType("text/html");
  }

  abstract protected DynamicDocument createDocument() throws Exception;
  abstract protected Transformer loadTransformer() throws Exception;

  /**
   * Compiles the stylesheet with a fresh error listener and a resolver rooted at the xsltroot
   * property. checkForErrors then rethrows the first recorded problem, so even a warning makes
   * compilation fail.
   */
  protected Transformer createTransformer(Source source) throws Exception {
    TransformerFactory factory=XmlUtils.getTransformerFactory();
    //configure error listener and URI resolver
    ErrorListenerImpl err=new ErrorListenerImpl();
    factory.setErrorListener(err);
    factory.setURIResolver(new GURIResolver(locator,locator.getProperty("xsltroot")));

    Transformer t=factory.newTransformer(source);
    err.checkForErrors();
    return t;
  }

  
  /**
   * Records reported problems instead of throwing at once, so they can be examined after
   * newTransformer returns.
   */
  private static class ErrorListenerImpl implements ErrorListener {
    private final List<TransformerException> error=new ArrayList<TransformerException>();
    private final List<TransformerException> fatalError=new ArrayList<TransformerException>();
    private final List<TransformerException> warning=new ArrayList<TransformerException>();
  
    public void error(TransformerException ex)
      throws TransformerException
    {
      error.add(ex);
    }
  
    public void fatalError(TransformerException ex)
      throws TransformerException
    {
      fatalError.add(ex);
    }

    public void warning(TransformerException ex)
      throws TransformerException
    {
      warning.add(ex);
    }
  
    /**
     * The order sets precedence: a fatal error is thrown before an error, and an error before a
     * warning; only the first entry of a list is thrown.
     */
    public void checkForErrors()
      throws TransformerException
    {
      checkForError(fatalError);
      checkForError(error);
      checkForError(warning);
    }
  
    private static void checkForError(List<TransformerException> list)
      throws TransformerException
    {
      if (!list.isEmpty()){
        throw list.get(0);
      }
    }
  }
  
  /**
   * Parameters are held per thread, so values set on one request thread are not seen by others.
   * They stay on the thread until clearParameters is called.
   */
  protected final ThreadLocal<Map<String,Object>> params=new ThreadLocal<Map<String,Object>>();

  private Map<String,Object> params(){
    Map<String,Object> t=params.get();
    if ( t==null )
      params.set(t=new HashMap<String, Object>());
    return t;
  }

  public void setParameter(String name, Object value) {
    params().put(name, value);
  }

  public void setParameters(Map<String, Object> p) {
    params().putAll(p);
  }

  public void clearParameters() {
    params().clear();
  }

  /**
   * Clears whatever the pooled transformer still holds, then copies the entries; entries with a
   * null value are skipped, so the stylesheet sees them as unset.
   */
  private void setupParameters(javax.xml.transform.Transformer t) {
    t.clearParameters();
    for ( Map.Entry<String,Object> e:params().entrySet() ){
      Object value=e.getValue();
      if ( value!=null )
        t.setParameter(e.getKey(), value);
    }
  }

  /**
   * Top-level entry: the context carries the response's deferred output, and the writer is closed
   * even when the transform throws.
   */
  public void writeToResponse(HttpServletRequest req,HttpServletResponse res) throws Exception {
    TransformerContext tc=new TransformerContext(req, locator, getOutputStream(req, res));
    Writer out=getWriter(tc.output);
    try {
      toWriter(tc, out);
    } finally {
      out.close();
    }
  }

  @Override
  public void init(String alias, String data_location, GResourceLocator locator, ClassLoader classLoader) {
    super.init(alias, data_location, locator, classLoader);
    defaultTimeZone=locator.getProperty("default_timezone");
    defaultLocale=locator.getProperty("default_locale");
  }

  /**
   * Nested entry: if a transform is already running on this thread, the new context reuses its
   * deferred output; otherwise the output is null.
   */
  public void toWriter(HttpServletRequest req,Writer out) throws Exception {
    DeferredOutput output=null;
    TransformerContext prev=getContext();
    if ( prev!=null)
      output=prev.output;
    
    TransformerContext tc=new TransformerContext(req, locator, output);
    toWriter(tc,out);
  }

  /**
   * The document is built before a transformer is taken from the pool. reset also drops the
   * resolver, so a new GURIResolver is bound and given the current request.
   */
  public void toWriter(TransformerContext tc,Writer out) throws Exception {
    DynamicDocument doc=load(tc.request);
    Transformer t=tPool.lock();
    t.reset();
    // reset() сбрасывает и URIResolver, заданный фабрикой
    t.setURIResolver(new GURIResolver(locator,locator.getProperty("xsltroot")));
    ((GURIResolver)t.getURIResolver()).setRequest(tc.request);
    t.setOutputProperty(OutputKeys.ENCODING, getCharset());
    setupParameters(t);
    // The context is on the stack only while transform runs, so getContext returns this call's
    // context, and a nested call sees its own until it returns.
    pushContext(t, tc);
    try {
      t.transform(doc.getDOMSource(), new StreamResult(out));
    } finally {
      popContext();
    }
    ((GURIResolver)t.getURIResolver()).setRequest(null);
    // The request is detached from the resolver before the transformer goes back to the pool.
    tPool.unlock(t);
  }
  
  /**
   * This class is the pool's factory: transformers come from createInstance, are reset in release
   * and are always accepted by validate.
   */
  private final Pool<Transformer> tPool=new Pool<Transformer>(this, 0, 30);

  /**
   * The factory method declares no checked exceptions, so a loading failure is wrapped in
   * RuntimeException.
   */
  public Transformer createInstance() {
    try {
      return loadTransformer();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
  public void release(Transformer t){
    t.reset();
  }
  public boolean validate(Transformer t){
    return true;
  }
  public Document getXML(HttpServletRequest req) throws Exception {
    return load(req).getDocument();
  }
  /**
   * The session key is the class name plus the data location, for example class Foo at /data/x
   * gives Foo:/data/x. setStandardElements runs on every call, including for a cached document.
   */
  public DynamicDocument load(HttpServletRequest req) throws Exception {
    String attrName=getClass().getName()+":"+getDataLocation();
    DynamicDocument ret=null;
    if ( cache )
      ret = (DynamicDocument) req.getSession().getAttribute(attrName);
    else
      req.getSession().removeAttribute(attrName);
    if (ret == null){
      ret = loadData(req);
    }
    if ( cache )
      req.getSession().setAttribute(attrName,ret);
    ret.setStandardElements(req);
    return ret;
  }

  /**
   * Reads optional attributes; an absent attribute leaves the current value in place. Packing is
   * on only for the exact string yes.
   */
  protected void loadOptions(Element el) throws Exception {
    if ( el.hasAttribute("cache") )
      cache=Utils.parseBoolean(el.getAttribute("cache"));

    //{content-type="text/html" charset="utf-8"}
    if ( el.hasAttribute("content-type") )
      setContentType(el.getAttribute("content-type"));
    if ( el.hasAttribute("charset") )
      setCharset(el.getAttribute("charset"));
    if ( el.hasAttribute("packing") )
      setPacking(el.getAttribute("packing").equals("yes"));

    //{trim-data="true" timezone="GMT"}
    if ( el.hasAttribute("trim-data") )
      defaultTrimData=Utils.parseBoolean(el.getAttribute("trim-data"));

    if ( el.hasAttribute("timezone") )
      defaultTimeZone=el.getAttribute("timezone");
  }

  /**
   * Sources are imported in a fixed order: all SQL, then XML, then Java, each list in
   * configuration order.
   */
  protected DynamicDocument loadData(HttpServletRequest req) throws Exception {
    DynamicDocument ret = createDocument();
    for (int i = 0; i < sql.size(); ++i)
      ret.importSQL(sql.get(i), req, locator);
    for (int i = 0; i < xml.size(); ++i)
      ret.importXML(xml.get(i), req, locator);
    for (int i = 0; i < java.size(); ++i)
      ret.importJava(java.get(i), req, locator);
    return ret;
  }


  /**
   * The lists are cleared first, so a reload replaces the sources instead of appending. Tag names
   * match case-insensitively, and other elements are ignored. Each SQL source gets the defaults
   * before load(node) reads the element, and a source left without an alias uses the locator's
   * root alias.
   */
  protected void loadConfig(Element root) throws Exception {
    super.loadConfig(root);
    NodeList nodes=root.getChildNodes();
    sql.clear();
    xml.clear();
    java.clear();
    for ( int i=0; i<nodes.getLength(); ++i )
      if ( XmlUtils.isElement(nodes.item(i)) ){
        Element node=(Element)nodes.item(i);
        if ( node.getTagName().equalsIgnoreCase("SQL") ){
          SQLData tmp=new SQLData();
          tmp.trimData=defaultTrimData;
          tmp.timeZone=defaultTimeZone;
          tmp.locale=defaultLocale;
          tmp.load(node);
          if ( tmp.alias==null )
            tmp.alias=locator.getRootAlias();
          sql.add(tmp);
        } else if ( node.getTagName().equalsIgnoreCase("XML") ){
          XMLData tmp=new XMLData();
          tmp.load(node);
          xml.add(tmp);
        } else if ( node.getTagName().equalsIgnoreCase("JAVA") ){
          JavaData tmp=new JavaData();
          tmp.load(node);
          java.add(tmp);
        }
      }
  }

  /**
   * Per-call state: the request, the locator and the deferred output shared by nested transforms.
   * cloneContext keeps the locator and output but swaps the request.
   */
  public class TransformerContext {
    public final HttpServletRequest request;
    public final GResourceLocator locator;
    public final DeferredOutput output;
    private TransformerContext(HttpServletRequest request,GResourceLocator locator,DeferredOutput output) {
      this.request=request;
      this.locator=locator;
      this.output=output;
    }

    public TransformerContext cloneContext(HttpServletRequest request){
      return new TransformerContext(request, locator, output);
    }

    
  }

  /**
   * Returns the innermost active context on the calling thread, or null outside any transform.
   */
  public static TransformerContext getContext(){
    Stack<TransformerContext> stack=contextStack.get();
    return stack.isEmpty()?null:stack.peek();
  }

  /**
   * Also exposes the request to the stylesheet under HTTP_SERVLET_REQUEST_KEY. This runs after
   * setupParameters, so it replaces a user parameter of the same name.
   */
  private void pushContext(Transformer t,TransformerContext tc){
    contextStack.get().push(tc);
    t.setParameter(DynamicHTMLResource.HTTP_SERVLET_REQUEST_KEY,tc.request);
  }

  private void popContext(){
    contextStack.get().pop();
  }

  /**
   * initialValue gives each thread its own empty stack, so get never returns null.
   */
  private static ThreadLocal< Stack<TransformerContext> > contextStack=new ThreadLocal<Stack<TransformerContext>>(){
    @Override
    protected Stack<TransformerContext> initialValue() {
      return new Stack<TransformerContext>();
    }

  };
  
  public static final String HTTP_SERVLET_REQUEST_KEY=HttpServletRequest.class.getName();

}
