/*
 * Loads database drivers and aliases from an XML configuration and keeps them in two maps, for
 * lookup by type number and by alias name. Configuration can arrive as a DOM document, as a DOM
 * node unmarshalled with JAXB, or as a ready DatabaseElement. Every route ends in the
 * DatabaseElement overload, which fills the driver map before the alias map because each alias
 * names its driver by type. A load happens once, until dropConfig resets the maps and the flag.
 * Stored passwords may be encrypted and are decoded with one Encryptor shared by all instances.
 */
package zalratro.os.server.rimpl;

import biz.zalratro.os.passwd.Encryptor;

import zalratro.db.AliasInfo;
import zalratro.db.DriverInfo;
import zalratro.os.server.config.AliasElement;
import zalratro.os.server.config.DatabaseElement;
import zalratro.os.server.config.DriverElement;
import zalratro.xml.XmlHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DatabaseManager {
	
	private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);
	
	private final static String GELKEY = "GELKEY";
	/**
	 * Shared by every instance; the constructor creates it the first time any DatabaseManager is
	 * built.
	 */
	private static Encryptor encryptor = null;
	
	private final Map<Integer,DriverInfo> drivers = new Hashtable<Integer,DriverInfo>();
	private final Map<String,AliasInfo> aliases = new Hashtable<String,AliasInfo>();
	
	/**
	 * Set only after a full successful load; while it is true, readDataBaseConfig returns at once.
	 */
	private boolean configLoaded = false;

	public DatabaseManager() {
		if (encryptor==null) encryptor = new Encryptor();
	}

	public AliasInfo getAlias(String name) throws SQLException {
		if (name == null) throw new NullPointerException("Запрашивается некорректное имя псевдонима (name = null)");
		AliasInfo alias = aliases.get(name);
		if (alias == null)
			throw new SQLException(String.format("Неизвестный псевдоним %s", name));
		return alias;
	}
	
	/**
	 * The returned collection is a view of the map, so it reflects later loads and dropConfig.
	 */
	public Collection<AliasInfo> getAliases() {
		return aliases.values();
	}

	public void dropConfig() {
		aliases.clear();
		drivers.clear();
		configLoaded = false;
	}
	
	/**
	 * Releases each alias but keeps the maps and the loaded flag.
	 */
	public void close() {
		for (AliasInfo t : aliases.values()) {
			t.close();
		}
	}

	public void readDatabaseConfig(Document doc) throws Exception {
		XmlHandler xml = new XmlHandler();
		xml.setCurrent(doc.getDocumentElement());
		if (!xml.openTag("SERVICE/DATABASE")) {
			throw new Exception("<DATABASE> not found");
		}
		readDataBaseConfig(xml.getCurrent());
	}

	public void readDataBaseConfig(Node options) throws Exception {
		JAXBContext jc = JAXBContext.newInstance(DatabaseElement.class);
		DatabaseElement config = (DatabaseElement)jc.createUnmarshaller().unmarshal(options);
		readDataBaseConfig(config);
	}
	
	public void readDataBaseConfig(DatabaseElement config) throws Exception {
		// If an exception stops a load partway, the entries stored so far stay in the maps and the
		// flag stays false, so a retry without dropConfig reports those entries as duplicates.
		if (configLoaded) return;
		for (DriverElement t : config.drivers) {
			if (t.type == null) 
				throw new Exception("<TYPE> not found");
			if (drivers.containsKey(t.type)) 
				throw new Exception(String.format("Duplicate driver type %s", t.type));
			if (t.driverClass == null) 
				throw new Exception("<CLASS> not found");
			
			DriverInfo driver = new DriverInfo(t.type.intValue(), t.driverClass, null);
			if (t.options != null){
				driver.addOptions(t.options);
			}
			drivers.put(t.type,driver);
		}
		
		for (AliasElement t : config.aliases) {
			if (t.name == null) 
				throw new Exception("<NAME> not found");
			if (aliases.containsKey(t.name)) 
				throw new Exception(String.format("Duplicate alias %s",t.name));
			if (t.url == null) 
				throw new Exception("<URL> not found");
			if (t.driver == null) 
				throw new Exception("<DRIVER> not found");
			DriverInfo driver = drivers.get(t.driver);
			if (driver == null) 
				throw new Exception(String.format("Unknown type driver %s",t.driver));
			
			if (t.userName == null) 
				throw new Exception("<SYS-LOGIN> not found");
			if (t.userPassword == null) 
				throw new Exception("<SYS-PASSWORD> not found");
			
			// Defaults and clamping: a null min with a max of -2 becomes 1 and 4, and a min of 6
			// with a max of 4 raises the max to 6.
			if (t.minConnection == null || t.minConnection<0)
				t.minConnection = 1;
			if (t.maxConnection == null || t.maxConnection<0)
				t.maxConnection = 4;
			if (t.maxConnection<t.minConnection)
				t.maxConnection = t.minConnection;
			// Authorization defaults to 1 and must lie in the range 1 to 3.
			if (t.authorization == null) 
				t.authorization = 1;
			else if (t.authorization>3||t.authorization<1) 
				throw new Exception("<AUTHORIZATION> incorrect");
			
			t.userPassword = decryptPassword(t.userPassword);
			
			AliasInfo alias = new AliasInfo(
				t.schema, 
				t.name,
				t.description, 
				t.url, 
				driver,
				t.userName, 
				t.userPassword,
				t.minConnection, 
				t.maxConnection,
				t.authorization
			);
			if (t.type!=null && t.type == AliasElement.DatabaseType.SYSTEM)
				alias.setSystem(true);
			
			if (t.ldap!=null) {
				alias.setLdapUrl(t.ldap.url);
				alias.setLdapDnsDomain(t.ldap.dnsDomain);
				alias.setDistinguishedName(t.ldap.distinguishedName);
				alias.setLdapUserName(t.ldap.userName);
				// A null or empty LDAP password is stored as an empty string without decryption;
				// sidLoad defaults to true.
				alias.setLdapPassword(
					(t.ldap.password!=null && !t.ldap.password.equals("")) ? 
						decryptPassword(t.ldap.password) : "");
				alias.setLdapSidLoad( (t.ldap.sidLoad==null) ? 
					true : t.ldap.sidLoad.booleanValue());
			}
			if (t.options!=null){
				alias.addOptions(t.options);
			}
			aliases.put(t.name, alias);
			// The cleanup starts only after the alias is registered, since it takes a connection
			// from that alias.
			if (alias.isOracle() && t.cleanupTmpTables) {
				cleanupTmpTables(alias);
			}
		}

		configLoaded = true;
	}
	
	/**
	 * Runs the delete on a new thread so the load does not wait for it; any failure is logged
	 * there and never reaches readDataBaseConfig.
	 */
	private void cleanupTmpTables(final AliasInfo alias) throws Exception {
		new Thread()	{
			public void run()  {
				try {
					cleanupBUSINESSELEMENTFILTERC(alias);
					logger.info("cleanup BUSINESSELEMENTFILTERC ok, database= {}"
						,alias.getName());
				} catch (Exception ex) {
					logger.error("",ex);
				}
			}
		}.start();
	}

	private void cleanupBUSINESSELEMENTFILTERC(AliasInfo alias) throws Exception {
		Connection c = alias.getConnection(false);
		try {
			PreparedStatement sql 
					= c.prepareStatement("DELETE FROM businesselementfilterc");
			try {
				sql.executeUpdate();
				// Commits explicitly; a failed delete is rolled back here and not rethrown.
				c.commit();
			} catch (Exception ex) {
				c.rollback();
			} finally {
				sql.close();
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Splits the value on "::". When the first part contains GELKEY, the second part is decrypted,
	 * with the third part as the second argument, or an empty string if there is no third part.
	 * Otherwise the first part is returned, so "abc" stays "abc" and "a::b" becomes "a".
	 * Decryption failures, including a missing second part, surface as a RuntimeException.
	 */
	private String decryptPassword(String password) {
		String[] data = password.split("::");
		if (data[0].contains(GELKEY)) {
			try {
				password = encryptor.decrypt(data[1], data.length==3 ? data[2]:"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			password = data[0];
		}
		return password;
	}
	
	
}
