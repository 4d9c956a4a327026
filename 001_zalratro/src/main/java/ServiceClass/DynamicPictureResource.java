package ServiceClass;

import zalratro.utils.HttpSessionUtils;
import zalratro.utils.PushoutHashtable;
import zalratro.utils.SqlUtils;
import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

abstract public class DynamicPictureResource extends StreamResource {

  private String alias = null;
  private String picture_field=null;
  private boolean cache = false;

  private String query = null;
  private final List<String> paramNames=new ArrayList<String>();

  public DynamicPictureResource(){
    setContentType("application/octet-stream");
  }

  public void writeToResponse(HttpServletRequest req,HttpServletResponse res) throws Exception {
    byte buf[] = load(req);
    OutputStream out = getOutputStream(req, res);
    try {
      out.write(buf);
    } finally {
      out.close();
    }
  }


  private byte[] load(HttpServletRequest req) throws Exception {
    PushoutHashtable dc=getDataCache();
    String key= cache ? getCacheKey(req) : null;
    byte data[] = null;
    if ( cache )
      data=(byte[])dc.get(key);
    if ( data==null ){
      data=loadData(req);
      if (data==null)
        throw new Exception("buffer is null, internal error");
      if ( cache )
        dc.put(key,data);
    }
    return data;
  }


  private String getCacheKey(HttpServletRequest req) throws Exception {
    Hashtable p=HttpSessionUtils.getProperties(req.getSession());
    StringBuilder sb=new StringBuilder(String.valueOf(req.getQueryString()));
    for ( int i=0; i<paramNames.size(); ++i )
      sb.append('\u0000').append(getParamValue(p, req, paramNames.get(i)));
    return sb.toString();
  }

  // значение параметра запроса: из свойств сессии, иначе из параметров запроса
  private Object getParamValue(Hashtable p, HttpServletRequest req, String name) {
    Object val= p.get(name);
    return val!=null ? val : req.getParameter(name);
  }

  private PushoutHashtable getDataCache(){
    String key=getClass().getName()+"."+getDataLocation();
    PushoutHashtable t=(PushoutHashtable)locator.getFromCache(key);
    if ( t==null )
      locator.setToCache(key, t=new PushoutHashtable(50));
    return t;
  }

  protected void loadConfig(Element root) throws Exception {
    super.loadConfig(root);
    Element e=XmlUtils.findElementByTagNameIgnoreCase(root,"sql");
    if (e==null)
      throw new Exception("element not found: sql");
    if ( e.hasAttribute("alias") )
      alias=e.getAttribute("alias");
    if ( e.hasAttribute("picture_field") )
      picture_field=e.getAttribute("picture_field");
    if ( e.hasAttribute("content-type") )
      setContentType(e.getAttribute("content-type"));
    if ( e.hasAttribute("cache") )
      cache=Utils.parseBoolean(e.getAttribute("cache"));
    if ( e.hasAttribute("client-cache") )
      setClientCache("true".equalsIgnoreCase(e.getAttribute("client-cache")));

    query=SqlUtils.prepareQuery(XmlUtils.getTextContent(e).trim(),paramNames);
  }


  protected byte[] loadData(HttpServletRequest req) throws Exception {
    Connection connection = alias != null ? locator.getConnection(alias) : locator.getRootConnection();
    try {
      PreparedStatement sql = connection.prepareStatement(query);
      try {
        Hashtable p=HttpSessionUtils.getProperties(req.getSession());
        for ( int i=0; i<paramNames.size(); ++i ){
          Object val=getParamValue(p, req, paramNames.get(i));
          if ( val!=null )
            sql.setObject(i+1, val);
          else
            sql.setNull(i+1, java.sql.Types.VARCHAR);
        }
        ResultSet rs = sql.executeQuery();
        try {
          if (!rs.next())
            throw new Exception("empty result set");
          InputStream s = picture_field!=null? rs.getBinaryStream(picture_field): rs.getBinaryStream(1);
          return Utils.loadBytes(s);
        } finally {
          rs.close();
        }
      } finally {
        sql.close();
      }
    } finally {
      connection.close();
    }
  }

}
