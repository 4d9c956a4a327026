/*
 * Loads a project's config.xml and serves parsed parts of it. getConfig caches one instance per
 * directory path. Each instance parses and caches its aliases and IP access list on first request,
 * so the file is parsed once per path for the life of the class. getAliases turns Alias elements
 * into AliasInfo objects with their properties, and getIPAccess builds an address check from plain
 * IPs and IPv4 subnets.
 */
package Servlets;

import ServiceClass.IPAccess;

import zalratro.utils.MimeMap;
import zalratro.utils.Subnet_IPv4;
import zalratro.utils.XmlUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public
class GConfig
{
  private static final Logger logger = LoggerFactory.getLogger(GConfig.class);
  /**
   * Keyed by the exact path string, so conf and conf/ give two separate entries and two loads.
   */
  private static Hashtable<String, GConfig> configs = new Hashtable<String, GConfig>();

  public static GConfig getConfig(String path) throws Exception
  {
    GConfig config = configs.get(path);
    if(config == null)
    {
      config = new GConfig(path);
      configs.put(path, config);
    }
    return config;
  }

  private Document doc = null;
  private AliasInfo[] aliases = null;
  private IPAccess ipaccess = null;

  protected GConfig(String path) throws Exception {
    // The file must be named config.xml inside the given directory; a missing file throws with its
    // absolute path in the message.
    File conf = new File(path, "config.xml");

    if(!conf.exists()) {
      throw new Exception("Файл конфигурации не найден: " + conf.getAbsolutePath());
    }
    doc = XmlUtils.loadDocument(conf);
  }
  
  @Deprecated
  public static Class<MimeMap> getMimeMap(){
    return MimeMap.class;
  }

  public AliasInfo[] getAliases() throws Exception {
    if(aliases == null) {
      // Without an Aliases element the result is an empty array, which is cached just like a full
      // one.
      Element aliasesElement = XmlUtils.findElementByTagName(doc.getDocumentElement(), "Aliases");
      if(aliasesElement != null) {  

        Vector<AliasInfo> tmp = new Vector<AliasInfo>();
        // getElementsByTagName finds Alias elements at any depth below Aliases, in document order.
        NodeList aliasList = aliasesElement.getElementsByTagName("Alias");
        for(int i = 0 ; i < aliasList.getLength() ; i++) {
          Element aliasElement = (Element)aliasList.item(i);
          AliasInfo aliasInfo = parseAliasInfo(aliasElement);
          // Only the first Properties element counts. Each of its element children becomes a
          // property named by its tag, with its text as the value: a child user with text app sets
          // user=app. Other node types are skipped.
          NodeList pList = aliasElement.getElementsByTagName("Properties");
          if(pList != null && pList.getLength() > 0) {
            pList = pList.item(0).getChildNodes();
            for(int j = 0; j < pList.getLength(); j++)
              if(XmlUtils.isElement(pList.item(j))) {
                aliasInfo.setProperty(pList.item(j).getNodeName(), XmlUtils.getTextContent(pList.item(j)));
              }
          }
          tmp.add(aliasInfo);
        }
        aliases = new AliasInfo[tmp.size()];
        tmp.copyInto(aliases);
      } else {
        aliases = new AliasInfo[0];
      }
    }
    
    return aliases;
  }

  private
  AliasInfo parseAliasInfo(Element e) throws Exception {
    String name = e.getAttribute("name");
    AliasInfo x;
    // A DataSource child selects the JNDI form. Otherwise Driver, Url, MinFree and MaxFree are
    // read; non-numeric MinFree or MaxFree makes parseInt throw, and an unknown driver fails in
    // the AliasInfo constructor.
    String dataSource = XmlUtils.getElementTextContent(e, "DataSource");
    if (dataSource != null) {
      x = new AliasInfo(name, dataSource);
    } else {
      String driver = XmlUtils.getElementTextContent(e, "Driver");
      String url = XmlUtils.getElementTextContent(e, "Url");
      int minFree = Integer.parseInt(XmlUtils.getElementTextContent(e, "MinFree"));
      int maxFree = Integer.parseInt(XmlUtils.getElementTextContent(e, "MaxFree"));
      x = new AliasInfo(name, driver, url, minFree, maxFree);
    }

    String description = XmlUtils.getElementTextContent(e, "Description");
    if (description != null) {
      x.setDescription(description);
    }

    String blobCharset = XmlUtils.getElementTextContent(e, "BlobCharset");
    if (blobCharset != null) {
      // An unsupported charset name is logged and dropped, so the alias still loads without a blob
      // charset; a syntactically illegal name makes isSupported throw instead.
      if (Charset.isSupported(blobCharset)) {
        x.setBlobCharset(blobCharset);
      } else {
        logger.warn("Charset {} is not supported. Ignored.", blobCharset);
      }
    }
    
    return x;
  }

  public IPAccess getIPAccess() throws Exception {
    if(ipaccess == null) {
      final List<String> ip_list = new ArrayList<String>();
      final List<Subnet_IPv4> subnet_list = new ArrayList<Subnet_IPv4>();
      NodeList list = doc.getElementsByTagName("IPAccess");
      // Unlike Aliases, IPAccess is required; without it getIPAccess throws and AdminServlet
      // refuses every command.
      if(list.getLength() == 0) {
        throw new Exception("Отсутствует элемент \"IPAccess\"");
      }

      Element el = (Element)list.item(0);
      list = el.getElementsByTagName("Value");
      int len = list.getLength();
      for(int i = 0; i < len; i++) {
        String tmp = XmlUtils.getTextContent(list.item(i));
        try {
          // Values in subnet format become subnet checks, and anything else is kept as an exact
          // address string. A value that fails to parse is logged and skipped, so one bad entry
          // does not disable the rest.
          if(Subnet_IPv4.isValidFormat(tmp)) {
            subnet_list.add(Subnet_IPv4.getInstance(tmp));
          }
          else {
            ip_list.add(tmp);
          }
        }
        catch(Exception ex) {
          logger.error("", ex);
        }
      }
      ipaccess = new IPAccess() {
        @Override
        public boolean isValidIP(String ip) {
          if(ip_list.contains(ip)) {
            return true;
          }
          for(Subnet_IPv4 t : subnet_list) {
            if(t.isValidAddr(ip)) {
              return true;
            }
          }
          return false;
        }
      };
    }
    return ipaccess;
  }
}
