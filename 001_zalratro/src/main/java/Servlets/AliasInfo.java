/*
 * Describes one named database alias and turns it into a connection source. It has two forms: a
 * JNDI data source name, or a JDBC driver and URL with pool limits. createConnectionFactory
 * chooses between them by whether dataSource is set. Extra JDBC properties and an optional
 * clob/blob charset are kept alongside and passed to the pool.
 */
package Servlets;

import zalratro.dbcp.ConnectionFactory;
import zalratro.dbcp.ConnectionPool;
import zalratro.dbcp.DataSourceConnectionFactory;
import zalratro.dbcp.DriverManagerConnectionFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public
class AliasInfo {
  public final String name;
  public final String dataSource;
  public final String driver;
  public final String url;
  public final int minFree;
  public final int maxFree;
  private final Properties properties = new Properties();
  private String description;
  private String blobCharset = null;

  /**
   * Loading the driver class here makes an unknown driver fail when the alias is configured, with
   * ClassNotFoundException, rather than at the first connection.
   */
  public
  AliasInfo(String name, String driver, String url, int minFree, int maxFree) throws Exception {
    this.name = name;
    this.dataSource = null;
    this.driver = driver;
    this.url = url;
    this.minFree = minFree;
    this.maxFree = maxFree;

    Class.forName(driver);
  }
  
  /**
   * In this form driver and url stay null and the pool limits are -1. createPool and
   * createConnection read driver and url, so only createConnectionFactory fits this form.
   */
  public
  AliasInfo(String name, String dataSource) {
    this.name = name;
    this.dataSource = dataSource;
    this.driver = null;
    this.url = null;
    this.minFree = -1;
    this.maxFree = -1;
  }

  /**
   * установить описание
   */
  public
  void setDescription(String description) {
    this.description = description;
  }

  /**
   * получить описание
   */
  public
  String getDescription() {
    return description;
  }

  /**
   * установить кодировку clob и blob
   */
  public void setBlobCharset(String blobCharset) {
    this.blobCharset = blobCharset;
  }

  /**
   * получить кодировку clob и blob
   */
  public String getBlobCharset() {
    return blobCharset;
  }
  
  public
  ConnectionFactory createConnectionFactory() {
    try {
      // The JNDI lookup runs on every call, so each factory gets whatever object is bound at that
      // moment.
      return dataSource != null 
        ? new DataSourceConnectionFactory((DataSource) InitialContext.doLookup(dataSource))
        : createPool();
    } catch (Exception ex) {
      // Checked exceptions, such as a failed lookup or a missing driver class, are wrapped so
      // callers need not declare them; runtime exceptions pass through unchanged.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
  }

  public
  ConnectionPool createPool() throws ClassNotFoundException {
    // minFree and maxFree go to the pool as given, and blobCharset is applied only when one was
    // set.
    ConnectionPool x = new ConnectionPool(new DriverManagerConnectionFactory(driver, url, properties), minFree, maxFree);
    if (blobCharset != null) {
      x.setBlobCharset(blobCharset);
    }
    return x;
  }

  public
  Connection createConnection() throws SQLException {
    // Opens a direct connection outside any pool, using the same URL and properties the pool would
    // use.
    return DriverManager.getConnection(url, properties);
  }

  public
  void setProperty(String name, String value) {
    properties.setProperty(name, value);
  }

  public
  String getProperty(String name) {
    return properties.getProperty(name);
  }

  public String toString() {
    return 
      "alias: "     + name + "\n" +
      "driver: "    + driver + "\n" +
      "url: "       + url + "\n" +
      "description: " + description + "\n" + 
      "min-free: "  + String.valueOf(minFree) + "\n" +
      "max-free: "  + String.valueOf(maxFree) + "\n" +
      "properties: " + properties + "\n";
    
    
  }
}
