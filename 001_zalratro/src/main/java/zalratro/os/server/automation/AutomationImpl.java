/*
 * Provides the session's Automation object. When the JACOB library is loaded it forwards every
 * call to a local AutomationServiceImpl; otherwise it uses a remote service taken from the server
 * context. Any Throwable from the service is turned into a runtime exception. print also copies a
 * file made by the remote service into this session's temp area. restore reads a stored blob from
 * the database before passing it to the service.
 */
package zalratro.os.server.automation;

import zalratro.os.server.SessionContext;
import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.os.server.rimpl.ConnectImpl;
import zalratro.os.server.rimpl.RemoteInterfaceImpl;
import zalratro.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Automation delegating to a local or remote automation service
 *
 */
public class AutomationImpl extends RemoteInterfaceImpl implements Automation, Closeable {

	public static final Logger logger = LoggerFactory.getLogger(AutomationImpl.class);

	private AutomationService impl;
	/**
	 * Set only when the remote service is chosen; print relies on it to decide whether the file
	 * contents must be fetched.
	 */
	private boolean remote = false;

	public AutomationService getAutomationService() {
		return impl;
	}

	@Override
	public void activate(SessionContext context) {
		try {
			super.activate(context);
			if (JacobLibraryTest.isLoaded()) {
				// Temp files for the local service are created through this object's session
				// context.
				impl = new AutomationServiceImpl(context.getTempFolder()) {
					private static final long serialVersionUID=1L;
					@Override
					public File createTempFile(String prefix, String suffix) throws IOException {
						return AutomationImpl.this.getSessionContext().createTempFile(prefix, suffix);
					}
				};
				logger.info("use local automation service");
			}
			else {
				impl = context.getServer().getServerContext().newRemoteAutomationService();
				remote = true;
				logger.info("use remote automation service");
			}
			// activate is called on whichever service was chosen; any failure is rethrown through
			// Utils.throwRuntimeException.
			impl.activate();
		} catch (Throwable th) {
			Utils.throwRuntimeException(th);
		}
	}

	@Override
	public void release() {
		// Errors from the service are only logged at debug level; the finally block always clears
		// impl and calls super.release.
		try {
			impl.release();
		}
		catch (Throwable th) {
			logger.debug("release error", th);
		} finally {
			impl = null;
			super.release();
		}
	}

	public String createObject(String clazz) {
		try {
			return impl.createObject(clazz);
		} catch (Throwable th) {
			throw Utils.toRuntimeException(th);
		}
	}

	public String call(String[] params) {
		try {
			return impl.call(params);
		} catch (Throwable th) {
			throw Utils.toRuntimeException(th);
		}
	}

	public void releaseObject(String dispatch) {
		try {
			impl.releaseObject(dispatch);
		} catch (Throwable th) {
			throw Utils.toRuntimeException(th);
		}
	}

	/**
	 * A local reference is returned as is. For a remote one, the text after the first '/' becomes
	 * the file name: "x/report.pdf" gives "report.pdf", and without a '/' the caller's fileName is
	 * kept. The bytes are then written to a session temp file, and a new GETFILE_PREFIX reference
	 * is built.
	 */
	public String print(String id, String fileName) {
		try {
			String fileRef = impl.print(id, fileName);
			if (fileRef == null)
				return null;
			if (!remote)
				return fileRef;
			String[] parts = fileRef.split("/", 2);
			if (parts.length > 1) {
				fileName = parts[1];
			}
			byte[] data = impl.getFileContent(fileRef);
			if (data == null)
				return null;
			File f = getSessionContext().createTempFile();
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			}
			finally {
				out.close();
			}
			fileRef = AutomationServiceImpl.GETFILE_PREFIX + f.getName() + "/" + fileName;
			return fileRef;
		} catch (Throwable th) {
			throw Utils.toRuntimeException(th);
		}
	}

	/**
	 * Takes the JDBC connection from the session's connect reference. If no resource row matches,
	 * it logs and returns the encoded null "N" instead of calling the service.
	 */
	public String restore(int connect, int resourceId) {
		Connection connection;
		try {
			connection = ((ConnectImpl) getSessionContext().loadRef(connect).getImpl()).getConnection();
		} catch (Exception e1) {throw new RuntimeException(e1);}
		try {
			PreparedStatement st = connection.prepareStatement("SELECT e.CAPRESOURCE_BLOB FROM CAPRESOURCE e WHERE e.CAPRESOURCE_ID=?");
			try {
			st.setInt(1, resourceId);
			ResultSet rs = st.executeQuery();
			try {
			if (rs.next()) {
				byte[] blob = rs.getBytes(1);
				try {
					return impl.restore(blob);
				} catch (Throwable th) {
					throw Utils.toRuntimeException(th);
				}
			}
			else {
				logger.info("There is no resource");
			}
			} finally {
				rs.close();
			}
			} finally {
				st.close();
			}
		} catch (SQLException e) { throw new RuntimeException(e); }
		return String.valueOf(AutomationContext.TYPE_CHAR_NULL);
	}

	/**
	 * Does nothing once impl has been cleared; exceptions from the service are not caught here.
	 */
	public void close() throws IOException {
		if (impl != null) {
			logger.info("Shutdown automation context");
			impl.release();
			impl = null;
		}
	}

}
