/*
 * Runs a mask report for a dispatch. The ranges and parameters of a call are loaded into a
 * MaskReportEngine, the engine fills the report on a connection from ConnectImpl, and the print
 * service prints it. The engine is created once in the constructor and reused by each execute
 * call.
 */
package zalratro.os.server.rimpl;

import zalratro.db.Query;
import zalratro.os.server.automation.rmi.AutomationService;
import zalratro.os.server.rintf.MaskReport;
import zalratro.os.server.rintf.MaskReportRange;

import java.sql.Connection;
import java.util.Hashtable;

public class MaskReportImpl extends RemoteInterfaceImpl implements MaskReport {

	private ConnectImpl connect;
	private MaskReportEngine engine;
	private AutomationService printserver;
		
	public MaskReportImpl( ConnectImpl connect, AutomationService printserver) {
		this.connect = connect;
		this.printserver=printserver;
		engine = new MaskReportEngine(printserver);
	}
	
	public String execute(String dispatchId, Hashtable params, MaskReportRange[] ranges) 
			throws Exception {
		for (MaskReportRange r : ranges) {
			DataSetBase ds = (DataSetBase)r.query.getImpl();
			// typeRange is an ordinal of TypeQueryRange, so 0 picks the first constant; a value
			// past the end throws ArrayIndexOutOfBoundsException.
			MaskReportEngine.TypeQueryRange typr = MaskReportEngine.TypeQueryRange.values()[r.typeRange];
			engine.putQuery(r.queryName, r.rangeName, typr, ds, r.record);
		}
		
		for (Object key: params.keySet() ) {
			String k = (String)key;
			Object v = params.get(k); 
			// Keys that start with "@" set engine options, matched without regard to case once the
			// "@" is removed. Unrecognised "@" keys are ignored, and all other keys become query
			// parameters.
			if (k.startsWith("@")) {
				k = k.substring(1);
				if (k.equalsIgnoreCase("workSheetNumber")) {
					engine.setWorkSheetNumber(new Integer(v.toString()));
				} else if (k.equalsIgnoreCase("basePeriodID")) {
					engine.setBasePeriodID(new Integer(v.toString()));
				} else if (k.equalsIgnoreCase("periodRange")) {
					engine.setPeriodRange(
							MaskReportEngine.FiniteRangeType
								.values()[new Integer(v.toString())]
							);
				} else if (k.equalsIgnoreCase("commentSet")) {
					engine.setCommentSet(new Boolean(v.toString()));
				} else if (k.equalsIgnoreCase("divisor")) {
					engine.divisor = v.toString();
				}
			} else {
				engine.getParams().add(new Query.Param(k,params.get(k)));
			}
		}
		
		engine.setMaskReport( printserver.unwrapDispatch(dispatchId) );
		
		// The connection is closed even when execution or printing fails.
		Connection con = connect.getConnection();
		try {
			engine.execute(con);
			return printserver.print(dispatchId, null);
		} finally {
			con.close();
		}
	}


}
