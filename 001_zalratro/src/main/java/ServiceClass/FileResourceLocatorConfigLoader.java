/*
 * Loads users, areas and resource associations into a locator from users.xml, areas.xml and
 * association.xml, in that order. Each file is looked up as a regular file under the project root
 * first, then on the class path; a missing file is only logged. users.xml lists users directly or
 * through SQL queries whose rows become database users. areas.xml gives users roles in areas, and
 * association.xml describes each resource's class, alias, areas, data location and caching.
 */
package ServiceClass;

import zalratro.utils.Utils;
import zalratro.utils.XmlUtils;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileResourceLocatorConfigLoader extends GResourceLocatorConfigLoader {

  private static final Logger logger=LoggerFactory.getLogger(FileResourceLocatorConfigLoader.class);

  /**
   * GResource's class loader serves class-path lookups and resource classes, and getClassLoader
   * returns it.
   */
  private static final ClassLoader classLoader=GResource.class.getClassLoader();

  public FileResourceLocatorConfigLoader(){
  }

  @Override
  public void load(String projectRoot, GResourceLocator locator) throws Exception {
    loadUsers(projectRoot,locator);
    loadAreas(projectRoot,locator);
    loadResources(projectRoot,locator);
  }

  /**
   * A file under projectRoot takes precedence over a class-path entry of the same name; returns
   * null when neither exists.
   */
  private URL getResource(String projectRoot,String name) throws Exception {
    File f = new File(projectRoot,name);
    if (f.exists()&&f.isFile())
      return f.toURL();
    else
      return classLoader.getResource(name);
  }

  protected void loadUsers(String projectRoot,GResourceLocator locator) throws Exception {
    //users.xml содержит список аккаунтов пользователей

    URL url=getResource(projectRoot,"users.xml");
    if ( url!=null ){
      logger.info("load users:");
      Document document=XmlUtils.loadDocument(url);
      // getElementsByTagName searches the whole document, so user and sql elements are found at
      // any depth, and every listed user is added before any query runs.
      NodeList userList=document.getElementsByTagName("user");
      for ( int i=0; i<userList.getLength(); ++i )
        loadUser((Element)userList.item(i),locator);
      NodeList sqlList=document.getElementsByTagName("sql");
      for ( int i=0; i<sqlList.getLength(); ++i )
        loadSQL((Element)sqlList.item(i),locator);
    } else
      logger.info("users.xml not found");
  }

  private void loadUser(Element node,GResourceLocator locator) {
    String name=node.getAttribute("name");
    String password=node.getAttribute("password");
    logger.info(" "+name);
    locator.addUser(name,password,new GUserInfo());
  }

  /**
   * Runs the element's text as a query on the aliased or root connection; username and passwdname
   * name the columns that hold the credentials. Rows with a null user or password are skipped, the
   * values are trimmed, and the optional user_* attributes name columns copied into GUserInfo.
   */
  private void loadSQL(Element node,GResourceLocator locator) throws Exception, SQLException {
    String alias=node.hasAttribute("alias")? node.getAttribute("alias"): null;
    String query=XmlUtils.getTextContent(node);
    String userField=node.getAttribute("username");
    String passwordField=node.getAttribute("passwdname");

    String user_id=node.getAttribute("user_id");
    String user_familyname=node.getAttribute("user_familyname");
    String user_firstname=node.getAttribute("user_firstname");
    String user_surname=node.getAttribute("user_surname");

    Connection connection=alias!=null? locator.getConnection(alias): locator.getRootConnection();
    try {
      PreparedStatement sql=connection.prepareStatement(query);
      try {
        ResultSet rs=sql.executeQuery();
        try {
          while ( rs.next() ){
            String user=rs.getString(userField);
            String password=rs.getString(passwordField);
            if ( user!=null && password!=null ){
              user=user.trim();
              password=password.trim();

              GUserInfo ui=new GUserInfo();
              ui.user_id=getString(rs, user_id);
              ui.user_familyname=getString(rs, user_familyname);
              ui.user_firstname=getString(rs, user_firstname);
              ui.user_surname=getString(rs, user_surname);
              ui.user_type=GUserInfo.DATABASE_USER;

              logger.info(" "+user);
              locator.addUser(user,password,ui);
            }
          }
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

  /**
   * Returns null when no column name is configured or reading fails, for example on an unknown
   * column, instead of stopping the load.
   */
  private static final String getString(ResultSet rs,String columnName){
    try{
      return Utils.isNullOrEmptyString(columnName)? null: Utils.trimString(rs.getString(columnName));
    } catch (Exception ex){
      return null;
    }
  }

  protected void loadAreas(String projectRoot,GResourceLocator locator) throws Exception {
    //areas.xml content for area - user (many-to-many)
    URL url=getResource(projectRoot,"areas.xml");
    if ( url!=null ){
      logger.info("load areas:");

      Document doc=XmlUtils.loadDocument(url);
      NodeList areaList=doc.getElementsByTagName("area");
      for ( int i=0; i<areaList.getLength(); ++i){
        Element node=(Element)areaList.item(i);
        loadArea(node,locator);
      }
    } else
      logger.info("areas.xml not found");
  }

  private void loadArea(Element node,GResourceLocator locator){
    String areaName=node.getAttribute("name");
    // Each user element at any depth under the area adds one role linking that area to the user.
    NodeList usernodes=node.getElementsByTagName("user");
    for ( int j=0; j<usernodes.getLength(); ++j ){
      Element usernode=(Element)usernodes.item(j);
      String name=usernode.getAttribute("name");
      logger.info(" "+areaName+"->"+name);
      locator.addRole(areaName,name);
    }
  }

  protected void loadResources(String projectRoot,GResourceLocator locator) throws Exception {
    //association.xml
    URL url=getResource(projectRoot,"association.xml");
    if ( url!=null ){
      logger.info("load resources:");
      Document doc=XmlUtils.loadDocument(url);
      NodeList nodes=doc.getElementsByTagName("Association");
      for ( int i=0; i<nodes.getLength(); ++i )
        loadResource((Element)nodes.item(i),projectRoot,locator);
    } else
      logger.info("association.xml not found");
  }

  private void loadResource(Element node,String projectRoot,GResourceLocator locator){
    GResourceLocationExt tmp=new GResourceLocationExt(classLoader);

    tmp.setAssociation(node);
    tmp.setAlias(node.getAttribute("Alias"));
    tmp.setClassName(node.getAttribute("Class"));

    // Area can hold several names separated by whitespace, for example admin  users gives the two
    // areas admin and users.
    tmp.setAreas(node.getAttribute("Area").split("\\s+"));
    if ( node.hasAttribute("Mapping") )
      locator.setResourceMapping(node.getAttribute("Mapping"), node.getAttribute("Alias"));

    // A relative DataLocation is resolved against projectRoot and also stored as a relative path
    // with one leading ./ or / removed, for example ./pages/a gives pages/a. An absolute location
    // gets no relative path.
    String dl=node.getAttribute("DataLocation");
    File f=new File(dl);
    if ( !f.isAbsolute() ) {
      f=new File(projectRoot,dl);
      if ( dl.startsWith("./") )
        dl=dl.substring(2);
      if ( dl.startsWith("/") )
        dl=dl.substring(1);
      tmp.setRelativePath(dl);
    }
    tmp.setDataLocation(f.getAbsolutePath());

    // Cache and clientCache default to false when the attribute is absent.
    if ( node.hasAttribute("Cache") )
      tmp.setCache(Utils.parseBoolean(node.getAttribute("Cache")));
    else
      tmp.setCache(false);

    if ( node.hasAttribute("clientCache") )
      tmp.setClientCache(Utils.parseBoolean(node.getAttribute("clientCache")));
    else
      tmp.setClientCache(false);

    // params elements at any depth under the association feed its properties.
    if ( node.hasChildNodes() ){
      NodeList nodes=node.getElementsByTagName("params");
      for ( int i=0; i<nodes.getLength(); ++i )
        tmp.loadPropertys((Element)nodes.item(i));
    }
    logger.info(" "+tmp.alias+" ["+tmp.areas+"]");
    locator.addLocation(tmp);
  }

  @Override
  public ClassLoader getClassLoader() throws Exception {
    return classLoader;
  }

}
