/*
 * Loads resource configuration and compiles resources for a servlet web application. innerLoad
 * picks the configuration source: a database-backed loader when an application id is set,
 * otherwise a file-based loader. Both loaders fill this locator and then load system components.
 * Database connections come from the injected DatabaseManager by alias, so setDatabaseManager must
 * be called before getConnection or reconnect.
 */
package zalratro.http.servlet.gwas;

import ServiceClass.Capdb;
import ServiceClass.CapitalSP2ResourceLocatorConfigLoader;
import ServiceClass.FileResourceLocatorConfigLoader;
import ServiceClass.GResourceLocation;
import ServiceClass.GResourceLocator;
import ServiceClass.GResourceLocatorConfigLoader;

import zalratro.capdb.Capresource;
import zalratro.dbcp.PoolableConnection;
import zalratro.os.server.rimpl.DatabaseManager;
import zalratro.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public class ResourceLocator extends GResourceLocator {
	private GResourceLocatorConfigLoader loader = null;
	private DatabaseManager databaseManager;
	private Integer application_id = null;


	public void setApplicationId(Integer application_id) {
		this.application_id = application_id;
	}

	public Integer getApplicationId() {
		return application_id;
	}

    public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	@Override
    protected void innerLoad() throws Exception {
		// Exposes the id as the "application_id" property so the database-backed loader can read
		// it.
		if (application_id != null)
			setProperty("application_id", Integer.toString(application_id));
		// если указан id приложения, то подключаем базу, методом capital sp2
		if (application_id != null)
			loader = new CapitalSP2ResourceLocatorConfigLoader();
		else
			loader = new FileResourceLocatorConfigLoader();
		loader.load(getProjectRoot(), this);
		sysComponentsLoad(loader);
    }

	@Override
    public void compile(String name, HttpServletRequest request) throws Exception {
		GResourceLocation t = getResourceLocation(name);
		if (t == null)
			throw new Exception("Ресурс " + name + " не найден. Команда компиляции не выполнена.");
		if (application_id != null) {
			// Reads the resource record only to check whether compiled code is already stored; a
			// positive pcode length means it is compiled and the method returns.
			Capresource r = Capdb.select(ResourceLocator.this, t.getDataLocation());
			r.close();
			// уже скомпилирован
			if (r.capresource_pcode_len > 0)
				return;
			// Database compilation works in a fresh temporary directory that is deleted
			// afterwards, even when compilation throws.
			File tmp = createTempDir();
			try {
				Capdb.compile(ResourceLocator.this, t.getDataLocation(), tmp);
			} finally {
				Utils.deleteDirectory(tmp);
			}
		} else
			t.compile(request, this);
    }

    @Override
    public void reconnect() {
    	// Closes the manager's connections.
    	databaseManager.close();
    }

    private File createTempDir() throws IOException {
    	// A unique temp-file name is created, the file is deleted, and a directory is made under
    	// the same name.
    	File t = File.createTempFile("gwas", ".tmp");
    	t.delete();
    	t.mkdirs();
    	return t;
    }

    @Override
	public PoolableConnection getConnection(String alias) throws SQLException {
		return databaseManager.getAlias(alias).getPoolableConnection();
	}

	@Override
	public String toString() {
		return "Локатор ресурсов GeliOS";
	}
}
