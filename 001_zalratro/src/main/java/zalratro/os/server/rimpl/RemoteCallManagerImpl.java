/*
 * Runs remote compile and run requests on GoalVM for the session's ConnectImpl. When
 * GeliOSFace.REMOTEGOALVMVER is 1, each call opens a JDBC connection, registers it with
 * GeliosFactory under the alias and "gelios", and passes the returned id to GoalVM. Otherwise it
 * passes the user name, password and alias.
 */
package zalratro.os.server.rimpl;

import zalratro.GoalVM;
import zalratro.db.dbximpl.GeliosFactory;
import zalratro.os.GeliOSFace;
import zalratro.os.server.rintf.RemoteCallManager;

import java.sql.Connection;

public class RemoteCallManagerImpl extends RemoteInterfaceImpl implements
		RemoteCallManager {
	
	private final ConnectImpl connect;
	
	public RemoteCallManagerImpl(ConnectImpl connect) {
		this.connect = connect;
	}

	@Override
	public boolean remoteGoalCompile(String module_name, String lib_name)
			throws Exception {
		if(GeliOSFace.REMOTEGOALVMVER == 1) {
			Connection con = connect.getConnection();
			String uid = GeliosFactory.registerConnect(con, connect.getAlias(), "gelios");
			// The finally block unregisters the id and closes the connection even when compile
			// throws.
			try {
				return GoalVM.compile(uid, module_name, lib_name);
			}
			finally {
				GeliosFactory.unregisterConnect(uid);
				if (!con.isClosed()) con.close();
			}
		}
		return GoalVM.compile(connect.userName, connect.userPassword, connect.getAlias(), module_name, lib_name);
	}

	@Override
	public byte[] remoteGoalRun(String lib_id, String entry,
			boolean pnmallowed, byte[] params) throws Exception {
		if(GeliOSFace.REMOTEGOALVMVER==1) {
			Connection con = connect.getConnection();
			String uid = GeliosFactory.registerConnect(con, connect.getAlias(), "gelios");
			try {
				// pnmallowed travels to GoalVM as the string "1" or "0".
				return GoalVM.run(uid, lib_id, entry, pnmallowed?"1":"0", params);
			}
			finally {
				GeliosFactory.unregisterConnect(uid);
				if (!con.isClosed()) con.close();
			}
		}				
		return GoalVM.run(connect.userName, connect.userPassword, connect.getAlias(), lib_id, 
				entry, pnmallowed?"1":"0", params);
	}

}
