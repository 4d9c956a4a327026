/*
 * Compiles a stored resource inside one database transaction and opens stored resources for
 * reading, each over a root connection taken from the locator. The request-based compile gives
 * each session its own scratch directory and deletes it afterwards, whatever the outcome.
 */
package ServiceClass;

import zalratro.capdb.CapitalJavaCompiler;
import zalratro.capdb.Capresource;
import zalratro.utils.Utils;

import java.io.File;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Capdb {
	public final static void compile(
		GResourceLocator locator, 
		String dataLocation, 
		HttpServletRequest request
	) throws Exception {
		HttpSession session = request.getSession();
		// The scratch directory sits under the web application's /temp folder and is named by the
		// session id, so concurrent sessions never share it.
		File tempDir = new File(session.getServletContext().getRealPath("/temp"), session.getId());
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		};
		
		try {
			compile(locator, dataLocation, tempDir);
		} finally {
			Utils.deleteDirectory(tempDir);
		}
	}
	
	public final static void compile(
		GResourceLocator locator, 
		String dataLocation, 
		File tempDir
	) throws Exception {
		// A non-numeric dataLocation throws NumberFormatException before any connection is taken.
		int capresource_id = Integer.parseInt(dataLocation);

		Connection c = locator.getRootConnection(); 
		// Compilation and commit form one transaction: any failure rolls back and rethrows, and
		// the connection is closed on every path.
		c.setAutoCommit(false);
		try {
			CapitalJavaCompiler compiler = new CapitalJavaCompiler(c);
			compiler.compile(capresource_id);
			c.commit();
		} catch(Exception ex) {
			c.rollback();
			throw ex;
		} finally {
			c.close();
		}
	}
	
	public final static Capresource select(
		GResourceLocator locator, 
		String dataLocation
	) throws Exception {		
		final Connection connection = locator.getRootConnection();

		// The returned resource owns the connection, and its close also closes the connection, so
		// callers must close it.
		return new Capresource(connection, Integer.parseInt(dataLocation)) {
			public void close() throws Exception {
				super.close();
				connection.close();
			}
		};
	}
	
	
}
