/*
 * Loads users, their access areas and the published web resources of one application from the
 * database into a resource locator. load takes one root connection, picks the SQL dialect from its
 * driver, then loads constants, attributes, users, areas and resources in that order, closing the
 * connection at the end. The dialect is kept in a field because findApplication builds its query
 * with it, so it must be set before loadResources runs. Areas are operation codes of type 3: a
 * user gains one directly or through a group, and each resource carries the area codes linked to
 * it.
 */
package ServiceClass;

import zalratro.capdb.Capresource;
import zalratro.capdb.Constants;
import zalratro.db.DbAttr;
import zalratro.db.DbConst;
import zalratro.db.DriverType;
import zalratro.db.NativeSQL;
import zalratro.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitalSP2ResourceLocatorConfigLoader extends GResourceLocatorConfigLoader {
	private static final Logger logger = LoggerFactory.getLogger(CapitalSP2ResourceLocatorConfigLoader.class);
	private NativeSQL nativeSQL;
	
	public void load(String path, GResourceLocator locator) throws Exception {
		Connection c = locator.getRootConnection();
		try {
			nativeSQL = DriverType.byConnection(c).getNativeSQL();
			DbConst.load(locator, c);
			DbAttr.load(locator, c);
			loadUsers(locator, c);
			loadAreas(locator, c);
			loadResources(locator, c);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Only users with a web password are registered: each is stored under its trimmed login name,
	 * with the stored password flagged as already hashed and a null full name turned into an empty
	 * string.
	 */
	protected void loadUsers(GResourceLocator locator, Connection connection) throws SQLException {
		PreparedStatement sql = connection.prepareStatement(
			"SELECT PU.proguser_id, " + 
			" PU.proguser_name, " + 
			" PU.proguser_webpassword, " + 
			" PU.proguser_fullname" + 
			" FROM proguser PU" + 
			" WHERE PU.proguser_webpassword IS NOT NULL"
		);
		try {
			ResultSet rs = sql.executeQuery();
			try {
				int count = 0;
				while (rs.next()) {
					GUserInfo ui = new GUserInfo();
					ui.user_id = rs.getString("proguser_id");
					ui.user_type = GUserInfo.DATABASE_USER;
					ui.hashedPassword = true;
					ui.user_familyname = Utils.trim(rs.getString("proguser_fullname"));
					if (rs.wasNull()) {
						ui.user_familyname = "";
					}
					String name = Utils.trim(rs.getString("proguser_name"));
					String password = Utils.trim(rs.getString("proguser_webpassword"));
					locator.addUser(name, password, ui);
					count++;		
				}
				logger.info(String.format("%d users loaded", count));
			} finally {
				rs.close();
			}
		} finally {
			sql.close();
		}
	}

	/**
	 * Collects login-name and area-code pairs from two sources. The first is areas granted to the
	 * user directly. The second is areas granted to a group the user belongs to, either as primary
	 * group or through a usergroup row. UNION drops pairs found by both paths, so each pair
	 * reaches addRole once.
	 */
	protected void loadAreas(GResourceLocator locator, Connection connection) throws Exception {
		PreparedStatement sql = connection.prepareStatement(
			"SELECT DISTINCT " +
			" CO.capoper_code, " + 
			" PU.proguser_name" + 
			" FROM proguser PU" + 
			" INNER JOIN userwebaccess UWA ON UWA.proguser_id=PU.proguser_id" + 
			" INNER JOIN capoper CO ON CO.capoper_id=UWA.capoper_id AND CO.capoper_type=3" + 
			" UNION " + 
			"SELECT DISTINCT " +
			" CO.capoper_code, " + 
			" PU.proguser_name" + 
			" FROM progusergroup PUG" + 
			" INNER JOIN groupwebaccess GWA ON GWA.progusergroup_id=PUG.progusergroup_id" + 
			" INNER JOIN capoper CO ON CO.capoper_id=GWA.capoper_id AND CO.capoper_type=3" + 
			" INNER JOIN proguser PU ON PU.progusergroup_id=PUG.progusergroup_id " + 
			"  OR EXISTS(" + 
			" SELECT * FROM usergroup UG WHERE UG.progusergroup_id=PUG.progusergroup_id " + 
			"               AND UG.proguser_id=PU.proguser_id" + 
			" )" + 
			" ORDER BY 1,2"
		);
		try {
			ResultSet rs = sql.executeQuery();
			try {
				int count = 0;
				while (rs.next()) {
					String role = Utils.trim(rs.getString("capoper_code")); 
					String name = Utils.trim(rs.getString("proguser_name"));
					locator.addRole(role, name);
					count++;		
				}
				logger.info(String.format("%d areas loaded", count));
			} finally {
				rs.close();
			}
		} finally {
			sql.close();
		}
	}

	/**
	 * Compares the right-trimmed stored name, written in the connection's dialect, with appName,
	 * so trailing blanks in the column don't block a match; returns the first matching id, or -1
	 * when there is none.
	 */
	protected int findApplication(Connection c, String appName) throws SQLException {
		PreparedStatement sql = c.prepareStatement(
			String.format(
				"SELECT application_id" + 
				" FROM application" + 
				" WHERE %s=?",
				nativeSQL.RTRIM("application_name")
			)
		);
		try {
			sql.setString(1, appName);
			ResultSet rs = sql.executeQuery();
			try {
				return rs.next() ? rs.getInt(1) : -1;
				
			} finally {
				rs.close();
			}
		} finally {
			sql.close();
		}
	}
	
	protected void loadResources(GResourceLocator locator, Connection connection) throws Exception {
		// An unknown project name yields -1, and the whole load then fails with an exception.
		int application_id = findApplication(connection, locator.getProjectName());
		if (application_id == -1) {
			throw new Exception("Приложение \"" + locator.getProjectName() + "\" не найдено.");
		}
		boolean useCacheFlag = locator.getServlet().isUseCacheFlag();

		locator.setProperty("application_id", Integer.toString(application_id));
	
		PreparedStatement sql = connection.prepareStatement(
			"select " + 
			"  cr.capresource_id," + 
			"  crw.capresourcewww_name," + 
			"  cr.resourcetype_id," + 
			"  cr.capresource_active," + 
			"  co.capoper_code" + 
			" from capresource cr" + 
			" inner join capresourceapp cra on cra.capresource_id = cr.capresource_id" + 
			" inner join capresourcewww crw on crw.capresource_id = cr.capresource_id" + 
			" inner join operresource opr on opr.capresource_id = cr.capresource_id" + 
			"    and opr.sqlaction_id = 9" + 
			" inner join capoper co on co.capoper_id = opr.capoper_id" + 
			"    and co.capoper_type = 3" + 
			" where cra.application_id = ?" + 
			"  and cr.resourcetype_id in (18,19,20,21,22,23,24,25)" + 
			" order by" + 
			"  cr.capconfig_id," + 
			"  cr.capresource_code"
		);
		try {
			sql.setInt(1, application_id);
			ResultSet rs = sql.executeQuery();
			try {
				// The join gives one row per resource and linked area code, so a resource with
				// areas A and B arrives twice. locMap is keyed on capresource_id, so the first row
				// builds the location and both rows add their area, giving one location with areas
				// A and B and a count of 1.
				Map<String, GResourceLocation> locMap = new HashMap<String, GResourceLocation>();
				int count = 0;
				while (rs.next()) {
					// Failures are handled per row: an unsupported resource type, for instance, is
					// logged and that row skipped while loading goes on. A location enters locMap
					// only once fully built, so later rows of the same resource try again.
					try {
						String dataLocation = rs.getString("capresource_id");
						GResourceLocation loc = locMap.get(dataLocation);
						if (loc == null) {
							loc = new GResourceLocation();
							loc.setAlias(Utils.trim(rs.getString("capresourcewww_name")));
							loc.setClassName(getClassNameByResourceType(rs.getInt("resourcetype_id")));
							loc.setDataLocation(dataLocation);
							
							int active = rs.getInt("capresource_active");
							// Server-side caching needs both the servlet-wide flag and the
							// resource's active bits; client caching depends on the active bits
							// alone.
							loc.setCache(useCacheFlag && Capresource.isCache(active));
							loc.setClientCache(Capresource.isClientCache(active));
							
							locator.addLocation(loc);
							locMap.put(dataLocation, loc);
							count++;
						}
						loc.addAreas(Utils.trim(rs.getString("capoper_code")));
					} catch (Exception ex) {
						logger.error("", ex);
					}
				}
				logger.info(String.format("%d resources loaded", count));
			} finally {
				rs.close();
			}
		} finally {
			sql.close();
		}
	
	}
	
	/**
	 * Maps a resource type constant to the class that serves it; any other value throws, which
	 * loadResources catches per row.
	 */
	private static String getClassNameByResourceType(int resourcetype_id) throws Exception {
		switch (resourcetype_id) {
			case Constants.STATIC_HTML:
				return GCapitalStaticHTMLResource.class.getName();
			case Constants.STATIC_BINARY: 
				return GCapitalPictureResource.class.getName();
			case Constants.DYNAMIC_HTML: 
				return GCapitalDynamicHTMLResource.class.getName();
			case Constants.DYNAMIC_BINARY: 
				return GCapitalDynamicPictureResource.class.getName();
			case Constants.XML:
				return GCapitalXmlResource.class.getName();
			case Constants.FORM_HANDLER: 
				return GCapitalFormResource.class.getName();
			case Constants.JAVA_CLASS: 
				return GCapitalJavaResource.class.getName();
			case Constants.WEB_SERVICE: 
				return GCapitalWebServiceResource.class.getName();
			default:
				throw new Exception("Тип ресурса \"" + resourcetype_id + "\" не поддерживается.");
		}
	}

	/**
	 * Resource classes are resolved with the class loader that loaded GResourceLocation.
	 */
	public ClassLoader getClassLoader() throws Exception {
		return GResourceLocation.class.getClassLoader();
	}
	
}
