/*
 * Polls a database alias for rows of application_type 2, keeps one descriptor per application id
 * in apps, and reconciles those descriptors with the WebAppManager. New or changed rows are
 * (re)added, and rows that vanished are removed. Both load() and update() run updateAppDesc and
 * then updateManager, so the descriptor flags set in the first step drive the second.
 * startupMonitor repeats update on a single-thread scheduler that is static, so it is shared by
 * every loader instance.
 */
package zalratro.http.servlet.gwas;

import zalratro.db.AliasInfo;
import zalratro.http.servlet.ServletConfigImpl;
import zalratro.os.server.ServerImpl;
import zalratro.os.server.config.WebappsElement;
import zalratro.utils.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Служба загрузки и мониторинга приложений java,
 * хранящихся в базе данных
 */
public class DatabaseWebAppLoader {
	
	private final static Logger logger = LoggerFactory.getLogger(DatabaseWebAppLoader.class);

	/** Диспетчер web приложений java */
	private final WebAppManager webAppManager;

	/** Сервер исполняющий приложения java */
	private final ServerImpl server;
	
	/** Приложение для отслеживания веб приложений в другом приложении */
	private final WebappsElement.ApplicationElement app;
	
	/** Веб приложения, обнаруженные в базе данных */
	private final Map<Integer, WebAppDesc> apps = new HashMap<Integer, WebAppDesc>();
	
	/** Формирователь заданий */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	/** Период мониторинга, сек */
	private static final int UPDATE_TIMEOUT = 10;
	
	/**
	 * Конструктор
	 * @param webAppManager диспетчер веб приложений
	 * @param server сервере для выполнения приложений java
	 * @param app приложение для отслеживания веб приложений в другом приложении
	 */
	public DatabaseWebAppLoader(WebAppManager webAppManager, ServerImpl server, WebappsElement.ApplicationElement app) {
		this.webAppManager = webAppManager;
		this.server = server;
		this.app = app;
	}

	/**
	 * Запуск отслеживания
	 */
	public void startupMonitor() {
		// The first run comes after 10 seconds. With a fixed delay, each run starts 10 seconds
		// after the previous one ends, so runs on the single thread never overlap.
		scheduler.scheduleWithFixedDelay(
			new Runnable() { @Override public void run() {update();}}, 
			UPDATE_TIMEOUT, 
			UPDATE_TIMEOUT, 
			TimeUnit.SECONDS);
	}

	/**
	 * Загрузить приложения из приложения для отслеживания
	 */
	public void load(){
		logger.info("loading webapps from " + app.alias + " ...");
		// If updateAppDesc throws, updateManager is skipped, so the manager is left as it was
		// after the last successful poll.
		try {
			updateAppDesc();
			updateManager();
		} catch (Exception ex) {
			logger.error("load webapps from " + app.alias + " error", ex);
		}
	}
	
	/**
	 * Обновить загруженные приложения
	 */
	public void update() {
		logger.debug("update webapps from " + app.alias + " ...");
		// Catching here also matters because an exception escaping a task given to
		// scheduleWithFixedDelay cancels every later run.
		try {
			updateAppDesc();
			updateManager();
		} catch(Exception ex) {
			logger.error("update webapps from " + app.alias + " error", ex);
		}
	}
	
	private void updateManager() {
		// копируем список веб приложений, оставляя старый для
		// обхода, иначе при удалении по коллекции будет исключение
		List<WebAppDesc> list = new ArrayList<WebAppDesc>(apps.values());
		
		// выполняем обновление веб приложения
		for (WebAppDesc desc : list) {
			// A new descriptor arrives with updated set (see update below), so first loads go
			// through updateWebApp rather than the !loaded branch.
			if (desc.updated) {
				updateWebApp(desc);
				continue;
			}
			if (desc.removed) {
				removeWebApp(desc);
				continue;
			}
			if (!desc.loaded) {
				addWebApp(desc);
				continue;
			}
		}
	}
	
	private void updateWebApp(WebAppDesc desc) {
		logger.info("update webapp name={} ...", desc.app_name);
		if (desc.uripath != null) {
			webAppManager.removeWebApp(desc.uripath);
		}
		// Clearing loaded and uripath before re-adding means a failed addWebApp leaves the
		// descriptor unloaded, and the !loaded branch retries it on the next poll.
		desc.reset();
		addWebApp(desc);
	}
	
	private void removeWebApp(WebAppDesc desc) {
		logger.info("remove webapp name={} ...", desc.app_name);
		if (desc.uripath != null) {
			webAppManager.removeWebApp(desc.uripath);
		}
		// This removal from apps is why updateManager iterates over a copy.
		apps.remove(desc.app_id);
	}

	private void addWebApp(WebAppDesc desc) {
		
		Integer id = desc.app_id;
		String name = desc.app_name;
		String url = desc.app_exe;
		try {
			logger.info("loading webapp name={} ...", name);
			
			// The context root is the process working directory. AppContextImpl throws if it is
			// not an existing directory, and that error is caught below.
			File projectRoot = new File(".");
			AppContextImpl context = new AppContextImpl(projectRoot);
			context.setRequestDispatcher(webAppManager);
			
			if (url.length() == 0) {
				throw new Exception("url is empty");
			}
			String uripath = WebAppManager.extractPath(url);
			if (!uripath.endsWith("/*")) {
				if (!uripath.endsWith("/"))
					uripath += '/'; 
				uripath += '*';
			}
			
			ServletConfigImpl config = new ServletConfigImpl(context);
			config.setInitParameter("projectname", name);
			config.setInitParameter("projectroot", projectRoot.getAbsolutePath());
			config.setInitParameter("rootalias", app.alias);
			if (app.requestCharset != null) {
				config.setInitParameter("request-charset", app.requestCharset);
			}
			if (app.responseCharset != null) {
				config.setInitParameter("response-charset", app.responseCharset);
			}

			ResourceLocator locator = new ResourceLocator();
			locator.setApplicationId(id);
			locator.setDatabaseManager(ServerImpl.databaseManager);

			WebAppImpl w = new WebAppImpl(context, locator, config);
			w.setContextPath("");
			w.setServletPath(uripath);

			webAppManager.addWebApp(uripath, w);
			logger.info("webapp name={}, uripath={} loaded [ok]", name, uripath);
			
			// These are set only after the manager accepted the app. After a failure uripath stays
			// null, so the update and remove paths do not ask the manager to remove anything.
			desc.uripath = uripath;
			desc.loaded = true;
			
		} catch (Exception ex) {
			// Any failure, including the empty-url case, is only logged. The descriptor stays
			// unloaded and is tried again on each later poll.
			logger.error("webapp name=" + name + ", uripath=" + url + " error", ex);
		}
	}
	
	/**
	 * updated collects the ids seen in this query. Any descriptor whose id was not returned is
	 * flagged removed after the connection is closed.
	 */
	private void updateAppDesc() throws SQLException {
		Set<Integer> updated = new HashSet<Integer>();
		
		// открываем соединение 
		AliasInfo alias = server.getDatabaseManager().getAlias(app.alias);
		// The nested finally blocks close the result set, the statement and the connection in
		// reverse order, even when reading fails.
		Connection c = alias.getConnection();
		try {
			PreparedStatement sql = c.prepareStatement("" +
				"select " +
				" application_id app_id, " +
				" application_name app_name, " +
				" application_exe app_exe " +
				"from " +
				"application " +
				"where " +
				"application_type = 2");
			
			try {
				ResultSet rs = sql.executeQuery();
				try {
					while (rs.next()) {
						// идентификатор
						Integer app_id = rs.getInt("app_id");
						
						// находим или создаем описатель  
						WebAppDesc desc = apps.get(app_id);
						if (desc == null) {
							desc = new WebAppDesc(app_id);
							apps.put(app_id, desc);
						}
						
						// обновляем данные
						desc.update(
							Utils.trim(rs.getString("app_name")), 
							Utils.trim(rs.getString("app_exe")));
						
						// отмечаем как обновленный
						updated.add(app_id);
					}
				}
				finally {
					rs.close();
				}
			}
			finally {
				sql.close();
			}
		}
		finally {
			c.close();
		}

		// удаляемые
		for (WebAppDesc desc : apps.values()) {
			// This loop is not reached when the query throws, so a failed poll never marks apps as
			// removed.
			if (!updated.contains(desc.app_id)) {
				desc.removed = true;
			}
		}
	}
	
	
	/** 
	 * Описатель веб приложения 
	 */
	private class WebAppDesc {
		
		/** Id приложения */
		final Integer app_id;
		
		/** Имя приложения */
		String app_name = null;
		
		/** Путь URI */
		String app_exe = null;
		
		/** Путь URI с настройки приложения, может отличаться от app_exe */
		String uripath = null;
		
		/** Приложение загружено  */
		boolean loaded = false;
		
		/** Приложение удалено, но требуется удаление из диспетчера */
		boolean removed = false;
		
		/** Необходимо обновить инфо */
		boolean updated = false;
		
		WebAppDesc(Integer app_id) {
			this.app_id = app_id;
		}
		
		void update(String app_name, String app_exe) {
			// A freshly created descriptor has null fields, so its first update always sets
			// updated.
			boolean upd = !eq(this.app_name, app_name) || !eq(this.app_exe, app_exe);
			this.app_name = app_name;
			this.app_exe = app_exe;
			if (upd)
				updated = true;
		}
		
		void reset() {
			loaded = removed = updated = false;
			uripath = null;
		}
	}

	/**
	 * Null is unequal to everything, null included, so a row whose name or exe is null is flagged
	 * updated on every poll.
	 */
	boolean eq(String x, String y) {
		return x != null && y != null && x.equals(y);
	}
	
}
