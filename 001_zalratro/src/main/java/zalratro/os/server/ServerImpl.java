/*
 * Serves one client session's HTTP requests over RMI. entryPoint runs each request on a shared
 * cached thread pool, binds the session id and this instance to that thread, and routes by the
 * last one or two URI segments. A registered SOAP interface name goes to reflective method
 * dispatch through SOAPRepository. A "postfile" POST stores uploads as session temp files and
 * answers with JSON records, and "getfile_" paths serve temp files, with optional icon extraction,
 * transparency and scaling. Other paths go to distribution resources or web applications. The
 * static initializer registers SOAP types and interfaces at class load, init(Node) copies
 * configuration into static fields shared by every instance, and initSession must run before
 * requests because nearly every path dereferences sessionContext.
 */
package zalratro.os.server;

import zalratro.db.Blob;
import zalratro.db.DataPacket;
import zalratro.db.DbUtils;
import zalratro.dbcp.SessionBinding;
import zalratro.http.ContentType;
import zalratro.http.HttpRequest;
import zalratro.http.servlet.HttpServletRequestImpl;
import zalratro.http.servlet.HttpServletResponseImpl;
import zalratro.http.servlet.Parameters;
import zalratro.http.servlet.gwas.DefaultWebApp;
import zalratro.http.servlet.gwas.WebApp;
import zalratro.http.servlet.gwas.WebAppImpl;
import zalratro.http.servlet.gwas.WebAppManager;
import zalratro.os.Engine;
import zalratro.os.ErrorMap;
import zalratro.os.QueueRequest;
import zalratro.os.RequestContext;
import zalratro.os.Server;
import zalratro.os.ServerContext;
import zalratro.os.server.automation.Automation;
import zalratro.os.server.automation.AutomationManager;
import zalratro.os.server.automation.AutomationManagerImpl;
import zalratro.os.server.conv.BinDataPacketConv;
import zalratro.os.server.conv.BlobConv;
import zalratro.os.server.conv.DataPacketConv;
import zalratro.os.server.conv.HashtableConv;
import zalratro.os.server.conv.RefObjConv;
import zalratro.os.server.rimpl.ConnectImpl;
import zalratro.os.server.rimpl.ConnectionManagerImpl;
import zalratro.os.server.rimpl.DatabaseManager;
import zalratro.os.server.rimpl.FileConverterImpl;
import zalratro.os.server.rimpl.distrib.DistribManagerImpl;
import zalratro.os.server.rintf.AdminManager;
import zalratro.os.server.rintf.Connect;
import zalratro.os.server.rintf.ConnectionManager;
import zalratro.os.server.rintf.DataSet;
import zalratro.os.server.rintf.DistribManager;
import zalratro.os.server.rintf.FileConverter;
import zalratro.os.server.rintf.MaskReport;
import zalratro.os.server.rintf.OlapTable;
import zalratro.os.server.rintf.RemoteCallManager;
import zalratro.os.server.rintf.RemoteInterface;
import zalratro.os.server.rintf.SQLQuery;
import zalratro.os.server.rintf.StoredProcedure;
import zalratro.utils.MultipartRequest;
import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;
import zalratro.utils.json.JSON;
import zalratro.xml.XmlPrinter;
import zalratro.xml.soap.NameImpl;
import zalratro.xml.soap.SOAPBodyImpl;
import zalratro.xml.soap.SOAPValue;
import zalratro.xml.xsd.TypeDesc;
import zalratro.xml.xsd.Types;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance carries one session's state in sessionContext and serverContext. Configuration,
 * the database and web-app managers and the thread pool are static and shared by all instances.
 */
public class ServerImpl extends UnicastRemoteObject implements Server  {

  private final static Logger logger = LoggerFactory.getLogger(ServerImpl.class);

  private static final long serialVersionUID = -8620406633903572348L;

  /**
   * Compared case-insensitively with the last path segment in the SOAP branch; getIntfList then
   * answers and the response is always 204.
   */
  private static final String LIST = "list";

  /**
   * Compared case-insensitively with the whole query string, so only a URL ending in "?wsdl" (any
   * case) returns the WSDL.
   */
  private static final String WSDL = "wsdl";

  /**
   * Prefix of a path segment that selects sendResource; the text after it is either the file name
   * or the resource id.
   */
  private static final String GETFILE = "getfile_";
  
  /**
   * Last path segment that, with method POST, selects uploadResource; also set as the servlet path
   * of the wrapped request.
   */
  private static final String POSTFILE = "postfile";
  
  /**
   * Requests of one session can run at the same time on pool threads, so both createMessage
   * overloads lock on this factory.
   */
  private final MessageFactory ms;
  
  /**
   * Null until initSession and again after releaseSession; most request paths dereference it
   * without a null check.
   */
  private SessionContext sessionContext = null;

  /**
   * Handed to each SessionContext created by initSession, so setServicesList must be called before
   * initSession to take effect.
   */
  private Hashtable<String, Engine> servicesList = null;
  
  public final static DatabaseManager databaseManager = new DatabaseManager();

  private final static WebAppManager webappManager = new WebAppManager();
  
  /**
   * Null until the first init; later init calls keep the first value.
   */
  private static Boolean packAllow = null;
  
  /**
   * Set only by the first init that finds DEFAULT-INACTIVE-INTERVAL; getInactiveTimeout reports
   * 120 while it is null.
   */
  private static Integer inactiveTimeout = null;
  
  /**
   * Replaced by init only while empty, so the first non-empty MAIL attribute set stays for the
   * life of the class.
   */
  private static Properties mailProperties = new Properties();

  /**
   * Set at the start of each pooled request and removed in its finally block, so getServerInstance
   * returns null on any other thread. The refObj converter depends on this binding.
   */
  private static ThreadLocal<ServerImpl> activeCallableServer =
    new ThreadLocal<ServerImpl>();
  
  /**
   * Unbounded cached pool shared by all instances; entryPoint returns as soon as the task is
   * queued.
   */
  private final static Executor executor = Executors.newCachedThreadPool();
  
  /**
   * Upload limit in bytes (4 * 1024 * 1024 = 4194304) passed to MultipartRequest; MAXUPLOAD
   * replaces it on every init that parses it.
   */
  private static int maxPostSize = 4 * 1024 * 1024;
  
  /**
   * When null, entryPoint uses the request's remote address as the device id.
   */
  private static DeviceIdSource deviceIdSource = null;
  
  /**
   * Stays null unless FETCH-BUFFER-SIZE parses as an int.
   */
  private static Integer fetchBufferSize = null;

  /**
   * super() exports the object through UnicastRemoteObject. A SOAPException from the factory is
   * wrapped so construction fails with a RemoteException.
   */
  public ServerImpl() throws RemoteException {
    super();
    try {
      ms = zalratro.xml.soap.MessageFactory.newInstance();
    } catch (SOAPException ex) {
      throw new RemoteException("Ошибка при попытке создания объекта MessageFactory.", ex);
    }
  }

  /**
   * Returns null when there is no session or the session has no Connect.
   */
  public String getUserName() {
   if(sessionContext != null) {
     Connect c = sessionContext.getConnect();
     if(c != null)
       return c.getUserName();
   }
   return null;
  }
  
  /**
   * Reads the "maxSql" session attribute; the cast fails if something other than a String was
   * stored there.
   */
  public String getRequestSql() {
    if(sessionContext != null)
      return (String)sessionContext.getAttribute("maxSql");
    return null;
  }
  
  /**
   * Accepts any Number under "maxTime" and truncates it to int, for example 12.7 becomes 12.
   */
  public Integer getRequestTime() {
    if(sessionContext != null) {
      Number result = (Number)sessionContext.getAttribute("maxTime"); 
      if(result != null) {
        return result.intValue();
      }
    }
    return null;
  }
  
  public DatabaseManager getDatabaseManager() {
    return databaseManager;
  }
  
  /**
   * Strategy that derives the device id from a request, chosen once from DEVICEID-SOURCE.
   */
  private interface DeviceIdSource {
    public String get(HttpRequest req) throws Exception;
  }
  
  /**
   * The caller passes text already lower-cased by getTextValue, so the case-sensitive "header:"
   * check still matches any spelling. For "header:x-device" the header name is "x-device".
   */
  private static DeviceIdSource getDeviceIdSource(String sval) {
    if("hostaddress".equalsIgnoreCase(sval))
      return new DeviceIdSource() {
        @Override
        public String get(HttpRequest req) throws Exception {
          return req.getRemoteAddr();
        }
      };
    if("hostname".equalsIgnoreCase(sval)) 
      return new DeviceIdSource() {
        @Override
        public String get(HttpRequest req) throws Exception {
          return req.getRemoteHost();
        }
      };
    if(sval.startsWith("header:")) {
      final String headerName = sval.substring(sval.indexOf(":") + 1);
      // "header:" with nothing after it falls through to the exception below.
      if(!headerName.isEmpty())
        return new DeviceIdSource() {
          @Override
          public String get(HttpRequest req) throws Exception {
            return req.getHeader(headerName);
          }
        };
    }
    // init catches and logs this, leaving deviceIdSource as it was.
    throw new IllegalArgumentException("Недопустимое значение параметра DEVICEID-SOURCE: " + sval);
  }
  
  @Override
  public void init(Node options) throws Exception {
    // Tags are searched in the owner document as a whole, so matching elements anywhere in it
    // count, not only those under options.
    Document doc = options.getOwnerDocument();
    databaseManager.readDatabaseConfig(doc);
    webappManager.loadWebApplications(this, options);
    // True only when the first SO-ARCHIVE element's text is exactly "true"; "TRUE" or " true" give
    // false.
    if (packAllow == null) {
      NodeList list = doc.getElementsByTagName("SO-ARCHIVE");
      packAllow = list.getLength() > 0
          && "true".equals(XmlUtils.getTextContent(list.item(0))) ? Boolean.TRUE
          : Boolean.FALSE;
    }
    if (inactiveTimeout == null) {
      NodeList list = doc.getElementsByTagName("DEFAULT-INACTIVE-INTERVAL");
      if (list.getLength() > 0) {
        // A non-numeric value throws NumberFormatException out of init, unlike the settings below,
        // which log parse errors and keep their defaults.
        inactiveTimeout = new Integer(XmlUtils.getTextContent(list.item(0)));
      }
    }
    // Lower-cased text of the first MAXUPLOAD element; a parse failure is logged and the previous
    // limit stays.
    String sval = getTextValue(doc, "MAXUPLOAD");
    if(sval != null) {
      try {
        maxPostSize = Integer.parseInt(sval);
      } catch(Exception ex) {
        logger.error("", ex);
      }
    }
    
    sval = getTextValue(doc, "DEVICEID-SOURCE");
    if(sval != null) {
      try {
        deviceIdSource = getDeviceIdSource(sval);
      } catch(Exception ex) {
        logger.error("", ex);
      }
    }
     
    // An unparsable value is logged and leaves fetchBufferSize unchanged, null on the first init.
    sval = getTextValue(doc, "FETCH-BUFFER-SIZE");
    if(sval != null) {
      try {
        fetchBufferSize = Integer.parseInt(sval);
      } catch(Exception ex) {
        logger.error("", ex);
      }
    }
   
    NodeList list = doc.getElementsByTagName("MAIL");
    if (mailProperties.size() == 0) {
      // Every attribute of the first MAIL element becomes a property; an absent element yields an
      // empty set, so a later init tries again.
      mailProperties = list.getLength() > 0 ? XmlUtils.readAttributes((Element) list.item(0)): new Properties();
    }
    logger.debug("MAIL " + mailProperties.toString());    
    // Receives every DISTRIB element in the document, possibly none.
    DistribManagerImpl.init(this, doc.getElementsByTagName("DISTRIB"));
    
  }
  
  public Integer getFetchBufferSize() {
    return fetchBufferSize;
  }
  
  /**
   * Returns the first matching element's text lower-cased, or null when the tag is absent.
   */
  private static String getTextValue(Document doc, String tagName) {
    NodeList t = doc.getElementsByTagName(tagName);
    if(t.getLength() > 0)
      return XmlUtils.getTextContent(t.item(0)).toLowerCase();
    return null;
  }

  public Properties getMailProperties() {
    return mailProperties;
  }

  public boolean isPackAllow() {
    // False until init has run, then the value read from SO-ARCHIVE.
    return (packAllow != null) && packAllow.booleanValue();
  }
  
  public int getInactiveTimeout() {
    return inactiveTimeout == null?120:inactiveTimeout.intValue();
  }

  private ServerContext serverContext;
  
  @Override
  public void setServerContext(ServerContext context) {
    this.serverContext = context;
  }
  
  public ServerContext getServerContext() {
    return serverContext;
  }
  
  @Override
  public void initSession(String sessionId) throws Exception {
    sessionContext = new SessionContext(this, sessionId);
    sessionContext.setServicesList(servicesList);
  }

  public SessionContext getSessionContext() {
    return sessionContext;
  }


  @Override
  public void releaseSession() {
    if(sessionContext != null) {
      webappManager.removeSession(sessionContext.getSessionId());
      sessionContext.release();
    }
    sessionContext = null;
  }

  @Override
  public void releaseObject(int handle) throws Exception {
    sessionContext.releaseObject(handle);
  }

  /**
   * One uploaded file as serialized to JSON. id is the name of the session temp file holding the
   * bytes, and name stays null for raw-body uploads.
   */
  public class FileRec {
    public String id;    
    public String name = null;
    public long size;
  }
  
  /**
   * Stores each uploaded file, or the raw request body, as a session temp file and writes a JSON
   * array of FileRec to the response.
   */
  private void uploadResource(RequestContext c) throws Exception {
    
    HttpServletRequestImpl req = new HttpServletRequestImpl(c.getRequest());
    req.setServletPath(POSTFILE);
    HttpServletResponse res = new HttpServletResponseImpl(c.getResponse(), null); 

    List<FileRec> ret = new ArrayList<FileRec>();
    
    if(MultipartRequest.isMultipart(req)) {
      // Set before MultipartRequest parses the body, so field values and file names are decoded as
      // Cp1251.
      req.setCharacterEncoding("Cp1251");
      // Each part is buffered in memory up to maxPostSize before being written to its temp file.
      MultipartRequest mreq = new MultipartRequest(req, maxPostSize);
      Enumeration<?> e = mreq.getFileNames();
      while(e.hasMoreElements()) {
        String name = (String)e.nextElement();
        ByteArrayOutputStream buf = mreq.getStream(name);
        java.io.File f = sessionContext.createTempFile();
        FileRec rec = new FileRec();
        rec.id = f.getName();
        rec.name = mreq.getFilesystemName(name);
        rec.size = buf.size();
        FileOutputStream out = new FileOutputStream(f);
        try {
          out.write(buf.toByteArray());
        } finally {
          out.close();
        }
        ret.add(rec);
      }
    } else {
      // A non-multipart body becomes exactly one file.
      byte[] buf = c.getRequest().getContent();

      String enc = req.getParameter("enc");
      // Conversion happens only when an "enc" parameter is present. An empty value means Cp1251,
      // and a missing charset in Content-Type means UTF-8. For example, "text/plain" with enc=""
      // decodes the body as UTF-8 and re-encodes it as Cp1251, while non-text types stay byte for
      // byte.
      if(enc != null) {
        String ct = req.getContentType();
        if(ct != null) {
          ContentType t = new ContentType(null);
          t.parseHeader(ct);
          if(!t.isNull()) {
            String charset = t.getCharset();
            if(charset == null)
              charset = "utf-8";
            if(t.getContentType().toLowerCase().startsWith("text/")) {
              if(Utils.isEmpty(enc))
                enc = "Cp1251";
              String text = new String(buf, charset);
              buf = text.getBytes(enc);
            }
          }
        }
      }
      
      java.io.File f = sessionContext.createTempFile();
      FileRec rec = new FileRec();
      rec.id = f.getName();
      // Size after any re-encoding, which can differ from the received length.
      rec.size = buf.length;
      FileOutputStream out = new FileOutputStream(f);
      try {
        out.write(buf);
      } finally {
        out.close();
      }
      ret.add(rec);
    }
    // The JSON is sent with a text/html content type.
    res.setContentType("text/html; charset=UTF-8");
    PrintWriter out = res.getWriter();
    try {
      JSON.serialize(ret, out);
    } finally {
      out.close();
    }
    c.commit();
  }
  
  static {
    try {
      registerTypes();
      registerInterfaces();
    } catch (Exception ex) {
      logger.error("", ex);
      System.exit(0);
    }
  }

  
  private static final String IMAGE = "image/";
  private static final String TEXT = "text/";
  private static final int IMAGE_LEN = IMAGE.length();
  
  /**
   * Serves a session temp file, possibly as a derived variant cached under a name built from the
   * query options. For name "photo.png" and a null id, id becomes "photo" and the MIME type comes
   * from "png". An id given from the path is kept as is.
   */
  private void sendResource(String name, String id, RequestContext c) throws Exception {
    
    int p = name.lastIndexOf('.');
    String contentType;
    if(p != -1) {
      if(id == null)
        id = name.substring(0, p);
      contentType = zalratro.utils.MimeMap.getContentType(
          name.substring(p + 1));
    } else {
      if(id == null)
        id = name;
      contentType = null;
    }
    
    String sourceType = null;

    Parameters opts = new Parameters();
    String qstr = c.getRequest().getQueryString();
    if(qstr != null)
      opts.parse(qstr, "utf-8");
    
    // z and t act as flags by presence alone; w and h must be integers, and a non-numeric value
    // throws, which ends the request with a 500.
    boolean zlib = (opts.getParameter("z") != null);
    String ico = opts.getParameter("ico");
    boolean transparent = opts.getParameter("t") != null;
    String sval = opts.getParameter("w");
    Integer w = sval != null? Integer.parseInt(sval):null;
    sval = opts.getParameter("h");
    Integer h = sval != null? Integer.parseInt(sval):null;
   
    // Cache name suffixes follow a fixed order: _z, _ico<size>, _w<w>, _h<h>, _t. Options
    // "z&w=100&t" on id "photo" give "photo_z_w100_t".
    String rName = id;
    if(zlib)
      rName += "_z";
    Integer icoSize;
    if(ico != null) {
      // Icon extraction always disables transparency, and a non-numeric ico value falls back to
      // size 32, for example ico=abc gives "_ico32".
      transparent = false;
      try {
        icoSize = Integer.parseInt(ico);
      } catch(Exception ex) {
        icoSize = 32;
      }
      rName += ("_ico" + icoSize);
    } else {
      icoSize = null;
    }
    if(w != null)
      rName += ("_w" + w);
    if(h != null)
      rName += ("_h" + h);
    if(transparent)
      rName += "_t";
    java.io.File f = sessionContext.getTempFile(rName);
    // Text types get a charset: the enc parameter when given, none for XML types, otherwise a
    // guess from the cached variant's bytes, and windows-1251 when there is no cached variant.
    if(contentType != null && contentType.startsWith(TEXT)) {
      String enc = opts.getParameter("enc");
      if (!Utils.empty(enc)) {
        contentType = contentType + "; charset=" + enc;
      } else if (!isXml(contentType)) {
        if (f.exists()) {
          byte[] bytesArray = new byte[(int) f.length()];
          FileInputStream fis = new FileInputStream(f);
          fis.read(bytesArray);
          fis.close();
          // четыре нулевых байта в конце - признак текста в UTF-16LE
          if(bytesArray.length >= 4 &&
              bytesArray[bytesArray.length-1]==0 &&
              bytesArray[bytesArray.length-2]==0 &&
              bytesArray[bytesArray.length-3]==0 &&
              bytesArray[bytesArray.length-4]==0)
          {
            // The copy without the four trailing zero bytes goes to a new temp file, which exists,
            // so the block below is skipped and the copy is sent.
            contentType = contentType + "; charset=utf-16le";
            f = sessionContext.createTempFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(java.util.Arrays.copyOf(bytesArray, bytesArray.length-4));
            fos.close();  
          } else
            contentType = contentType + "; charset=windows-1251";
        } else
            contentType = contentType + "; charset=windows-1251";
      }
    }
    // No cached variant exists, so the variant is built from the base file named by id; a missing
    // base file gives 404.
    if(!f.exists()) {
      f = sessionContext.getTempFile(id);
      if(!f.exists()) {
        c.sendResponse(404, "text/plain; charset=utf-8",
            "Файл не найден".getBytes("utf-8"));
        return;
      }
      // f now points at the decompressed copy, which every later step reads.
      if(zlib)
        f = Utils.zlibExtract(f);
      if(ico != null) {
         java.io.File f1 = new java.io.File(f.getParentFile(), f.getName() + "_ico" + icoSize);
         if(!f1.exists()) {
          java.util.List<java.awt.image.BufferedImage> list = net.sf.image4j.codec.ico.ICODecoder.read(f);
          java.io.File tmp = java.io.File.createTempFile("ico", null, f.getParentFile());
          java.io.File tmp1 = java.io.File.createTempFile("ico", null, f.getParentFile());
          java.awt.image.BufferedImage a = null;
          // выбирается изображение с ближайшей к icoSize шириной
          for(java.awt.image.BufferedImage t : list) {
            if(a == null) {
              a = t;
              javax.imageio.ImageIO.write(t, "png", tmp);
            } else {
              int da = Math.abs(a.getWidth() - icoSize);
              int dt = Math.abs(t.getWidth() - icoSize);
              if(dt <= da) {
                javax.imageio.ImageIO.write(t, "png", tmp1);              
                if((dt < da) || tmp1.length() > tmp.length()) {
                  java.io.File x = tmp; 
                  tmp = tmp1;
                  tmp1 = x;
                  a = t;
                }
              }
            }
          }
          // Scaling to icoSize on both axes makes a non-square image square.
          if(a != null && a.getWidth() != icoSize) {
            a = scaleTo(a, icoSize, icoSize);
            javax.imageio.ImageIO.write(a, "png", tmp);
          }
          tmp1.delete();
          // If the rename fails, the temp file itself is served.
          if(!tmp.renameTo(f1))
            f1 = tmp;
         }
         f = f1;
         sourceType = "image/png";
         if(contentType == null)
           contentType = sourceType; 
      }
      // sourceType is set only by the icon branch, so any other image type is always decoded and
      // re-encoded here. An icon PNG is re-encoded only if a different image type or transparency
      // was asked for.
      if(contentType != null && contentType.startsWith(IMAGE) && 
          (!contentType.equalsIgnoreCase(sourceType) || transparent)) {
        // ImageIO.read returns null for formats it cannot decode, which becomes the exception
        // below.
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(Utils.fixBmp(f));
        if(image == null) {
          throw new Exception("Изображение не может быть обработано");
        }
        
        if(transparent) {
          // цвет левого верхнего пикселя становится прозрачным
          int buf[] = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
          int s = buf[0];
          for(int i = 0; i < buf.length; i++) {
            int t = buf[i];
            if(t == s) {
              buf[i] = 0;
            }
          }
          java.awt.image.BufferedImage tmpImage = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
          tmpImage.setRGB(0, 0, image.getWidth(), image.getHeight(), buf, 0, image.getWidth());
          image = tmpImage;
        }
        
        if(w != null || h != null) {
         
          // A single given dimension keeps the aspect ratio: 200x100 with w=50 gives k=2.0 and
          // h=25. Results below 1 are clamped to 1, and scaling is skipped when the size already
          // matches.
          double k = (double)image.getWidth()/image.getHeight();
          if(w == null)
            w = (int)(h.doubleValue() * k);
          if(h == null)
            h = (int)(w.doubleValue() / k);
          if(w.intValue() < 1)
            w = 1;
          if(h.intValue() < 1)
            h = 1;
         
          if(w.intValue() != image.getWidth() || h.intValue() != image.getHeight()) {
              image = scaleTo(image, w, h);
          }
        }
        
        java.io.File tmp = java.io.File.createTempFile("image", null, f.getParentFile());
        // The ImageIO format name is the part after "image/", so "image/png" writes "png".
        javax.imageio.ImageIO.write(image, contentType.substring(IMAGE_LEN), tmp);
        // Saving under rName lets a later request with the same options hit the cache lookup above
        // directly.
        f = sessionContext.getTempFile(rName);
        if(!tmp.renameTo(f))
          f = tmp; 
      }
    }
    sendFile(f, contentType, c);
  }

  /**
   * Scales with bilinear interpolation to exactly w by h; 64x64 to 32x32 uses sx = sy = 0.5.
   * TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so TYPE_INT_ARGB is used for
   * it.
   */
  private static java.awt.image.BufferedImage scaleTo(java.awt.image.BufferedImage a, int w, int h) {
    java.awt.geom.AffineTransform tr = new java.awt.geom.AffineTransform();
    
    double sx = (double)w/a.getWidth();
    double sy = (double)h/a.getHeight();
    tr.scale(sx, sy);

    java.awt.image.AffineTransformOp op = new java.awt.image.AffineTransformOp(tr, java.awt.image.AffineTransformOp.TYPE_BILINEAR);
    
    int type = a.getType() == java.awt.image.BufferedImage.TYPE_CUSTOM ? java.awt.image.BufferedImage.TYPE_INT_ARGB : a.getType();
    java.awt.image.BufferedImage bi2 = new java.awt.image.BufferedImage(w, h, type);
    op.filter(a, bi2);
    return bi2;
  }
  
  /**
   * "text/xml" and "application/xml" match, but "application/xhtml+xml" does not, since the suffix
   * must be "/xml".
   */
  private static boolean isXml(String type) {
    return type.endsWith("/xml");
  }
  
  /**
   * Streams a file through DefaultWebApp; contentType may be null, as for distribution resources.
   * The response is closed even on failure before the request is committed.
   */
  public static void sendFile(
      java.io.File file, String contentType, RequestContext c) throws Exception {

    HttpServletRequest req = new HttpServletRequestImpl(c.getRequest());
    HttpServletResponseImpl res = new HttpServletResponseImpl(c.getResponse(), null);
    
    try {
      DefaultWebApp.sendFile(file, contentType, req, res);
    } finally {
      res.close();
    }
    c.commit();
  }
  
  
  /**
   * Returns the instance serving the calling pool thread, or null outside a request.
   */
  public static ServerImpl getServerInstance() {
    return activeCallableServer.get();
  }

  @Override
  public void entryPoint(final RequestContext c) {
    Runnable command = new Runnable() {
      public void run() {
          try {
            try {
            String deviceId = deviceIdSource != null?deviceIdSource.get(c.getRequest()):c.getRequest().getRemoteAddr();
            sessionContext.setDeviceId(deviceId);
            
            String charHeader = c.getRequest().getHeader("Accept-StringUni");
            // Only the value "true", in any case, turns the flag on; the flag is never turned off
            // here.
            if(charHeader != null && charHeader.toLowerCase().equals("true"))
              sessionContext.setStringUni(true);
          
            SessionBinding.setCurrentSessionId(sessionContext.getSessionId());
            activeCallableServer.set(ServerImpl.this);
                        
            HttpRequest req = c.getRequest();
 
            String path = req.getRequestURI();
            String intf0 = null;
            String intf1 = null;
            
            if(path != null) {
              StringTokenizer st = new StringTokenizer(path, "/");
              while(st.hasMoreTokens()) {
                intf1 = intf0;
                intf0 = st.nextToken();
              }
            }
            
            // Routes are tried in order, so a segment that names a SOAP interface wins over every
            // other route.
            if(intf0 != null && SOAPRepository.containsInterface(intf0)) {
              entryPoint(intf0, c);
            } else if(intf0 != null && intf0.equalsIgnoreCase(POSTFILE) &&
                "post".equalsIgnoreCase(req.getMethod())) {
              uploadResource(c);
            } else if(intf0 != null && intf0.toLowerCase().startsWith(GETFILE)) {
              String name = intf0.substring(GETFILE.length());
              sendResource(name, null, c);
            } else if(intf1 != null && intf1.toLowerCase().startsWith(GETFILE)) {
              String name = intf0;
              String id = intf1.substring(GETFILE.length());
              sendResource(name, id, c);
            } else {
              // Distribution resources are checked before web apps and served with a null content
              // type.
              java.io.File f = zalratro.os.server.rimpl.distrib.DistribManagerImpl.getResource(path);
              if(f != null) {
                sendFile(f, null, c);
                return;
              }
              logger.debug("ServerImpl.entryPoint(), webapp request");
              WebApp webapp = getWebApp(path);
              
              if(webapp == null) {
                c.sendResponse(404, "text/plain; charset=utf-8",
                  String.format("Ресурс не найден: %s", path).getBytes("utf-8"));
              } else {
                // The web app receives the session id plus one key from WebAppImpl.authKey for
                // each Connect alias in the session.
                Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put(QueueRequest.SESSIONID, c.getSessionId());
                for(Connect t : sessionContext.getObjects(Connect.class)) 
                  params.put(WebAppImpl.authKey(t.getAlias()), true);
                webapp.entryPoint(c.getRequest(), c.getResponse(), params);
                c.commit();
              }
            }
            } catch(Throwable th) {
              try {
                logger.error("session_id=" + SessionBinding.getCurrentSessionId(), th);
                c.sendResponse(500, null, null);
              } catch(Exception ex) {
                logger.error("", ex);
              }
            }
          } finally {
            activeCallableServer.remove();
            SessionBinding.setCurrentSessionId(null);
            try {
              c.commit();
            } catch(Exception ex) {
              logger.error("", ex);
            }
          }
      }	  
    };
    executor.execute(command);
  }
  
  /**
   * Builds the reply for a SOAP interface: the interface list, its WSDL, or the result of a method
   * call. A null body becomes 204, as for asynchronous calls and for "list".
   */
  private void entryPoint(String intf, RequestContext c) throws Exception {
    byte[] res;
    try {
      String contentType = "application/xml";
      String qstr = c.getRequest().getQueryString();
      if(LIST.equalsIgnoreCase(intf)) {
        logger.debug("ServerImpl.entryPoint(), getIntfList");
        res = getIntfList();
      } else if(WSDL.equalsIgnoreCase(qstr)) {
        logger.debug("ServerImpl.entryPoint(), getWsdl");
        res = getWsdl(intf);
      } else {
        logger.debug("ServerImpl.entryPoint(), entryPoint");
        res = call(intf, c);
      }
      if(res != null) {
        logger.debug("ServerImpl.entryPoint(), send response");
        c.sendResponse(200, contentType, res);
      } else {
        logger.debug("ServerImpl.entryPoint(), send empty response");
        c.sendResponse(204, null, null);
      }
    } catch(Throwable e) {
      // The cause wrapped in a RemoteException is unwrapped first. A SocketException is logged at
      // debug and only commits, without a fault.
      Throwable th = e;
      if(th instanceof RemoteException)
        th = ((RemoteException)th).detail;
      if(th instanceof SocketException) {
        logger.debug("session_id=" + sessionContext.getSessionId(), th);
        c.commit();
      } else {
        // InfoException and exceptions accepted by DbUtils.isCapitalException are logged at debug,
        // others as errors. Both kinds return a SOAP fault with the exception's message.
        if(!(th instanceof InfoException) && !DbUtils.isCapitalException(th))
          logger.error("session_id=" + sessionContext.getSessionId(), th);
        else
          logger.debug("session_id=" + sessionContext.getSessionId(), th);
        c.sendSOAPError(ErrorMap.STATUS_CODE_HANDLEERROR,  th.getMessage(), th);
      }
    }
  }
  
  /**
   * Parses the request body as SOAP, dispatches it, and wraps a non-null result in a response
   * envelope.
   */
  private byte[] call(String intfName, RequestContext c) throws Throwable {
    if(!SOAPRepository.containsInterface(intfName))
      throw new Exception("Интерфейс " + intfName + " не найден в репозитарии.");
    
    SOAPMessage req = createMessage(c.getRequest().getContent());
    

    SOAPValue t = call(intfName, req, c);
    if(t == null) // в случае асинхронного вызова null вернется сразу
      return null; // (если, конечно, так указано в запросе) 

    SOAPMessage res = createMessage();
    // The response element is named after the request's RPC element, so "getConnect" answers with
    // "getConnectResponse".
    SOAPElement elmres = res.getSOAPPart().getEnvelope().addBody().addChildElement(getRequestMethod(req) + "Response");
    elmres.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
    // A void method yields an empty response element rather than 204, because only a null value
    // means no reply.
    if(t.getCls() != void.class) {
        elmres.addChildElement(t.createSOAPElement(res, "result"));
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    res.writeTo(out);
    
    return out.toByteArray();
  }
  
  /**
   * Locks the factory because several requests of one session may build messages at the same time.
   */
  private SOAPMessage createMessage() throws SOAPException {
      synchronized(ms) {
        return ms.createMessage();
      }
  }
  
  private SOAPMessage createMessage(byte[] soap) throws SOAPException, IOException {
      synchronized(ms) {
        return ms.createMessage(null, new ByteArrayInputStream(soap));
      }
  }
  
  /**
   * Generates the WSDL for a registered interface, using the parameter names recorded in
   * registerInterfaces.
   */
  public byte[] getWsdl(String intfName) throws Exception {
    SOAPRepository.SOAPRepositoryRecord rec = SOAPRepository.findRepositoryRecord(intfName);
    if(rec == null)
      throw new Exception("Интерфейс " + intfName + " не найден в репозитарии.");      
    zalratro.xml.wsdl.GenWSDL gen =
     new zalratro.xml.wsdl.GenWSDL(rec.getIntf());
    gen.registerArgNames(rec.getArgNames());
    org.w3c.dom.Document doc = gen.getWSDL();
    XmlPrinter xprn = new XmlPrinter(doc);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    xprn.printXml(out);
    return out.toByteArray(); 
  }

  /**
   * Always null, so a "list" request always answers 204.
   */
  public byte[] getIntfList() throws Exception {
    return null;
  }



  public void setServicesList(Hashtable<String, Engine> tbl){
    servicesList = tbl;
  }

  public WebAppManager getWebappManager() {
    return webappManager;
  }

  /**
   * Resolves a request path to a loaded web application, or null, which entryPoint turns into 404.
   */
  public WebApp getWebApp(String path) throws Exception {
    return webappManager.getWebApp(path);
  }

  /**
   * Reloads access rights on every ConnectImpl in this session whose alias matches
   * case-insensitively and whose user id equals proguser_id; there may be none or several.
   */
  public void reloadUserPriv(String alias, int proguser_id) throws Exception {
    for(ConnectImpl c: sessionContext.getObjects(ConnectImpl.class)) {
      if(c.getAlias().equalsIgnoreCase(alias) && c.getUserID().intValue() == proguser_id) {
        c.getAccessManager().reload();
      }
    }
  }

  public ConnectInfo[] getConnectList(String alias) throws Exception {
    return ConnectImpl.getConnectList(sessionContext, alias);
  }
  
  /**
   * Resolves the target object, the method and the arguments from the SOAP message and invokes the
   * method. Headers in the shown namespace may name an existing session object ("reference") or
   * request an asynchronous call ("async").
   */
  private SOAPValue call(String intfName, SOAPMessage reguest, RequestContext c) throws Throwable {

    RemoteRef rr = null;
    
    boolean ret_needed = true;
    SOAPEnvelope env = reguest.getSOAPPart().getEnvelope();
    SOAPHeader header = env.getHeader();
    if (header != null) {
      Iterator<SOAPHeaderElement> iter = 
        header.examineHeaderElements("http://www.zalratro.biz/cbos/ns");      
      while (iter.hasNext()) {
        SOAPHeaderElement element = iter.next();
        
        if(element.getElementName().getLocalName().equalsIgnoreCase("reference")) {
          TypeDesc tdsc = Types.getRegisterClass(RemoteRef.class);
          rr = (RemoteRef)((RefObjConv)tdsc.getConverter()).string2Java(element.getValue(), sessionContext);
        } else if(element.getElementName().getLocalName().equalsIgnoreCase("async")) {
          // Boolean.parseBoolean gives false unless waitReturn is "true", so an async header
          // without it discards the result. The method itself still runs before returning.
          ret_needed = Boolean.parseBoolean(element.getAttributeValue(new NameImpl("waitReturn")));
        }
      }
    }
    
    // The record exists here, since the caller has already checked containsInterface.
    SOAPRepository.SOAPRepositoryRecord rec = SOAPRepository.findRepositoryRecord(intfName);
    Class<?> intf = rec.getIntf();
    Object obj;
    // Without a reference header, a fresh implementation is created for each call and activated
    // with the session when it is a RemoteInterface. Interfaces registered without an
    // implementation can only be called on referenced objects.
    if (rr == null) {
      if (!rec.hasImpl()) {
        throw new Exception(String.format(
            "Реализация интерфейса \"%s\" не найдена в репозитории.", intfName));
      }
      obj = rec.getImpl().newInstance();
      if(obj instanceof RemoteInterface)
        ((RemoteInterface)obj).activate(sessionContext);
      
    } else {
      // A referenced object of the wrong type is logged at info with the SOAPAction header and the
      // whole request body before failing.
      obj = rr.getImpl();
      if (!intf.isInstance(obj)) {
        logger.info("SOAPAction = " + c.getRequest().getHeader("SOAPAction") + 
            "\r\nxml = " + 
            new String(c.getRequest().getContent(), "utf-8"));
        throw new Exception(String.format(
            "Объект \"%s\" не реализует интерфейс \"%s\".", rr, intfName));
      }
    }
    // The first body element is the RPC: its local name is the method name and its child elements
    // are the arguments in order.
    SOAPBodyElement rpc = ((SOAPBodyImpl) env.getBody()).getBodyElement();
    List<SOAPValue> args = getArgs(rpc);

    String action = rpc.getElementName().getLocalName();
    MethodInfo m;
    try {
      List<Class<?>> argTypes = getArgTypes(args);
      m = getMethod(intf, action, argTypes);
    } catch (NoSuchMethodException ex) {
      throw new NoSuchMethodException(String.format(
          "Метод \"%s\" не найден в интерфейсе \"%s\".", ex.getMessage(), intfName));
    }
    try {
      List<Object> val = getArgValues(args);
      // A method whose first declared parameter is RequestContext gets the request context
      // inserted at position 0.
      if(m.needContext)
        val.add(0, c);
      // InvocationTargetException is unwrapped below so that entryPoint classifies and reports the
      // method's own exception.
      Object retobj = m.method.invoke(obj, val.toArray(new Object[val.size()]));
      if(!ret_needed) {
        return null;
      }
      if(m.method.getReturnType() == void.class) {
        return new SOAPValue(void.class);
      }

      SOAPValue sp = new SOAPValue(m.method.getReturnType());
      sp.setValue(retobj);
      return sp;
      
    } catch (InvocationTargetException ex) {
      throw ex.getTargetException();
    }
  }
  
  private String getRequestMethod(SOAPMessage reguest) throws SOAPException{
    SOAPEnvelope env = reguest.getSOAPPart().getEnvelope();
    return ((SOAPBodyImpl) env.getBody()).getBodyElement().getElementName().getLocalName();  
  }

  @SuppressWarnings("unchecked")
  private List<SOAPValue> getArgs(SOAPBodyElement rpc) throws Exception {
    List<SOAPElement> v = new ArrayList<SOAPElement>();
    Iterator<?> itr = rpc.getChildElements();
    while(itr.hasNext()) {
      Object n = itr.next();
      if (n instanceof SOAPElement) v.add((SOAPElement) n);
    }
    List<SOAPValue> ret = new ArrayList<SOAPValue>();
    for (int i = 0; i < v.size(); i++) {
      SOAPElement data = v.get(i);
      SOAPValue sv = new SOAPValue(data);
      if (sv.getCls().isAssignableFrom(RemoteRef.class)) {
          TypeDesc tdsc = Types.getRegisterClass(RemoteRef.class);
          RemoteRef rr = (RemoteRef)((RefObjConv)tdsc.getConverter()).string2Java(
              data.getValue(), sessionContext);
          sv.setValue(rr);
      } else {
        sv.setValue(data);
      }
      ret.add(sv);
    }
    return ret;
  }



  /**
   * Method found for a SOAP action; needContext tells call to prepend the RequestContext argument.
   */
  private class MethodInfo {
    Method method;
    boolean needContext = false;
  }

  /**
   * Looks up the exact signature first, then the same one with RequestContext prepended. For
   * "print" with (int, String), it tries print(int, String) and then print(RequestContext, int,
   * String). The fallback adds to argTypes, and if both fail the first exception is rethrown.
   */
  private MethodInfo getMethod(Class<?> intf, String name, List<Class<?>> argTypes) throws Exception {
    MethodInfo ret = new MethodInfo();
    try {
      ret.method = intf.getMethod(name, argTypes.toArray(new Class[argTypes.size()]));
    } catch (NoSuchMethodException ex) {
      try {
        argTypes.add(0, RequestContext.class);
        ret.method = intf.getMethod(name, argTypes.toArray(new Class[argTypes.size()])); 
        ret.needContext = true;
      } catch (NoSuchMethodException ex1) {
        throw ex;
      }
    }
    return ret;
  }

  /**
   * Produces one class per argument, in order, after Types.unwrapPrimitiveClass. Class.getMethod
   * needs exact parameter types, so these must equal the declared ones.
   */
  private List<Class<?>> getArgTypes(List<SOAPValue> args) {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    for (SOAPValue t : args) {
      classes.add(Types.unwrapPrimitiveClass(t.getCls()));
    }
    return classes;
  }

  /**
   * Returns a mutable list because call may insert the RequestContext at index 0.
   */
  private List<Object> getArgValues(List<SOAPValue> args) {
    List<Object> values = new ArrayList<Object>();
    for (SOAPValue t : args) {
      values. add(t.getValue());
    }
    return values;
  }

  /**
   * Registers custom XSD types with their WSDL fragments and converters.
   */
  private static void registerTypes() throws Exception  {
    TypeDesc tdsc = Types.registerType("tns", "refObj", RemoteRef.class);
    tdsc.setWsdl("<xsd:simpleType name=\"refObj\"><xsd:restriction base=\"xsd:int\"><xsd:numeric value=\"true\"/> </xsd:restriction></xsd:simpleType>");
    // The refObj converter reaches the session through getServerInstance, so converting a
    // reference needs the thread binding that entryPoint sets.
    tdsc.setConverter(new RefObjConv(tdsc, new RefObjConv.GetSessionContext() {
      public SessionContext get() {
        return ServerImpl.getServerInstance().sessionContext;
      }}));
    // Blob is also linked to java.sql.Types.BLOB.
    tdsc = Types.registerType("tns", "Blob", Blob.class, java.sql.Types.BLOB);
    tdsc.setWsdl("<xsd:simpleType name=\"Blob\"> <xsd:attribute name=\"pack\" type=\"xsd:boolean\" use=\"optional\"/> <xsd:restriction base=\"xsd:base64Binary\"> </xsd:restriction></xsd:simpleType>");
    tdsc.setConverter(new BlobConv(tdsc));
    tdsc = Types.registerType("tns", "Hashtable", Hashtable.class);
    tdsc.setWsdl("<xsd:complexType name=\"Hashtable\"> <xsd:all>    <xsd:element name=\"item\">        <xsd:attribute name=\"key\" type=\"xsd:string\"/>        <xsd:attribute name=\"datatype\" type=\"xsd:string\" use=\"optional\"/>        <xsd:attribute name=\"xsi:type\" type=\"xsd:string\" use=\"optional\"/>        <xsd:attribute name=\"isnull\" type=\"xsd:string\" use=\"optional\"/>    </xsd:element> </xsd:all></xsd:complexType>");
    tdsc.setConverter(new HashtableConv(tdsc));
    tdsc = Types.registerType("tns", "DataPacket", DataPacket.class);
    tdsc.setWsdl("<xsd:complexType name=\"DataPacket\"> <xsd:sequence>    <xsd:element name=\"DATAPACKET\">      <xsd:element name=\"METADATA\" minOccurs=\"0\">         <xsd:element name=\"FIELDS\" minOccurs=\"0\">            <xsd:element name=\"FIELD\" minOccurs=\"0\">               <xsd:attribute name=\"attrname\" type=\"xsd:string\"/>               <xsd:attribute name=\"fieldtype\" type=\"xsd:string\"/>               <xsd:attribute name=\"WIDTH\" type=\"xsd:integer\" use=\"optional\"/>            </xsd:element>         </xsd:element>      </xsd:element>      <xsd:element name=\"PARAMS\"/>      <xsd:element name=\"ROWDATA\">         <xsd:element name=\"ROW\" maxOccurs=\"unbounded\"/>      </xsd:element>    </xsd:element> </xsd:sequence></xsd:complexType>");
    tdsc.setConverter(new DataPacketConv(tdsc));
    tdsc = Types.registerType("tns", "BinDataPacket", BinDataPacket.class);
    tdsc.setWsdl("<xsd:simpleType name=\"BinDataPacket\"><xsd:attribute name=\"eof\" type=\"xsd:boolean\"/><xsd:attribute name=\"recordcount\" type=\"xsd:integer\"/><xsd:restriction base=\"xsd:base64Binary\"></xsd:restriction></xsd:simpleType>");
    tdsc.setConverter(new BinDataPacketConv(tdsc));
  }
  
  /**
   * Interfaces given an implementation class can be called directly. The others are reachable only
   * through a reference header. The names, listed per method or given by index, are passed by
   * getWsdl to the WSDL generator.
   */
  private static void registerInterfaces() throws Exception  {
    SOAPRepository.SOAPRepositoryRecord rec =
      SOAPRepository.registerInterface(AutomationManager.class, AutomationManagerImpl.class);
    rec = SOAPRepository.registerInterface(Automation.class);
    rec.registerArgNames("createObject", "name");
    rec.registerArgNames("call", "params");
    rec.registerArgNames("restore", "connect", "resourceId");
    rec.registerArgNames("print", "id", "fileName");
    rec = SOAPRepository.registerInterface(ConnectionManager.class, ConnectionManagerImpl.class);
    rec.registerArgNames("getConnect", "alias","userName", "userPassword", "options");
    rec.registerArgNames("storeConnectParams", "alias","userName", "userPassword", "options");
    rec.registerArgNames("restoreConnect", "id");
    rec.registerArgNames("getDatabaseType", "alias");
    rec = SOAPRepository.registerInterface(Connect.class);
    rec.registerArgNames("getQuery", "sqltext");
    rec.registerArgNames("getStoredProc", "name");
    rec.registerArgNames("getProcedures", "procedureMask", "procedureType");
    rec.registerArgNames("getProcedureParams", "procedureMask", "paramMask");
    rec.registerArgNames("blobUpdate", "table", "pkField","blobField","pkValue","fileId","compress");

    // Positional names: index 0, 1 and 2 are the first, second and third parameter of the named
    // method. DataSet below uses the same names for nextPacket and nextPacketBinary.
    rec = SOAPRepository.registerInterface(SQLQuery.class);
    rec.registerArgName("setParamValues", 0, "values");
    rec.registerArgName("nextPacket", 0, "len");
    rec.registerArgName("nextPacket", 1, "metadata");
    rec.registerArgName("nextPacket", 2, "fetchblob");
    rec.registerArgName("nextPacketBinary", 0, "len");
    rec.registerArgName("nextPacketBinary", 1, "metadata");
    rec.registerArgName("nextPacketBinary", 2, "fetchblob");
    
    rec = SOAPRepository.registerInterface(DataSet.class);
    rec.registerArgName("nextPacket", 0, "len");
    rec.registerArgName("nextPacket", 1, "metadata");
    rec.registerArgName("nextPacket", 2, "fetchblob");
    rec.registerArgName("nextPacketBinary", 0, "len");
    rec.registerArgName("nextPacketBinary", 1, "metadata");
    rec.registerArgName("nextPacketBinary", 2, "fetchblob");
    
    rec = SOAPRepository.registerInterface(StoredProcedure.class);
    rec.registerArgName("execute", 0, "params");
    
    rec = SOAPRepository.registerInterface(AdminManager.class);
    rec.registerArgName("stopSession", 0, "id");
    
    rec = SOAPRepository.registerInterface(RemoteCallManager.class);
    rec.registerArgName("remoteGoalCompile", 0, "moduleName");
    rec.registerArgName("remoteGoalCompile", 1, "libName");
    rec.registerArgName("remoteGoalCompile", 2, "input");
    rec.registerArgName("remoteGoalRun", 0, "libId");
    rec.registerArgName("remoteGoalRun", 1, "funcName");
    rec.registerArgName("remoteGoalRun", 2, "retFlag");
    rec.registerArgName("remoteGoalRun", 3, "input");
    
    // Registered without parameter names or an implementation, so it is reachable only through a
    // reference header.
    rec = SOAPRepository.registerInterface(OlapTable.class);
    
    rec = SOAPRepository.registerInterface(DistribManager.class, DistribManagerImpl.class);
    rec.registerArgNames("getUpdate", "id", "guid", "version");
    rec.registerArgNames("getINIFile", "id", "fileName");
    
    rec = SOAPRepository.registerInterface(FileConverter.class, FileConverterImpl.class);
    rec.registerArgNames("getDBFtoDataSet", "fileId");
    rec.registerArgNames("setDataSetToDBF", "dataset", "ansi");
    rec.registerArgNames("setDataSetToXLS", "dataset", "title", "columbs", "font", "footer", "print");
    rec.registerArgNames("getFileString", "fileId", "CharSet");
    rec.registerArgNames("readExtFromBlob", "fileId");
    rec.registerArgNames("writeExtToBlob", "fileId", "ext");
    
    // Like OlapTable, registered with neither names nor an implementation.
    rec = SOAPRepository.registerInterface(MaskReport.class);
    
  }
  
}
