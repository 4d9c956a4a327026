/*
 * Writes one row per web request into the GWASLOG table through the GWASLOGINS stored procedure,
 * and deletes this application's rows in a date range through GWASLOGDEL. Both methods take a
 * fresh connection from the locator stored by init, so init must run first. Each method runs in
 * one transaction that commits on success, or rolls back and rethrows on any exception, and the
 * connection is closed in every case.
 */
package zalratro.logger;

import ServiceClass.GResourceLocator;

import zalratro.db.StoredProc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class CapitalLogger implements Logger {

    private GResourceLocator locator;

    @Override
    public void init(GResourceLocator locator) throws Exception {
        this.locator = locator;
    }

    @Override
    public void addLog(HttpServletRequest request, String dataLocation, 
                       Integer flags) throws Exception {
        Connection connection = locator.getRootConnection();
        // Autocommit is off so the insert, or the whole batch of deletes, lands as one unit that
        // the catch block can undo.
        connection.setAutoCommit(false);
        try {
            String appname = locator.getProjectName();
            Timestamp date = new Timestamp(new Date().getTime());
            String remote_ip = request.getRemoteAddr();
            String url = request.getRequestURL().toString();
            String query = request.getQueryString();
            // A null or empty query string leaves the URL as it is, so no bare trailing question
            // mark is logged; for example /app/page with query a=1 becomes /app/page?a=1.
            if (query != null && !query.equals("")) {
                url = url + "?" + query;
            }
            String host = request.getHeader("Host");
            String user_agent = request.getHeader("User-Agent");
            StoredProc ins = StoredProc.getInstance(connection, "GWASLOGINS");
            ins.setParam("GWASLOG_APPNAME", appname);
            ins.setParam("GWASLOG_DATE", date);
            ins.setParam("GWASLOG_REMOTE_IP", remote_ip);
            ins.setParam("GWASLOG_URL", url);
            ins.setParam("GWASLOG_FLAGS", flags);
            ins.setParam("GWASLOG_DATA_LOCATION", dataLocation);
            ins.setParam("GWASLOG_HOST", host);
            ins.setParam("GWASLOG_USER_AGENT", user_agent);
            ins.execute();
            connection.commit();
        } catch (Exception ex) {
            // Rollback comes before the rethrow so the failed work is undone before finally closes
            // the connection.
            connection.rollback();
            throw ex;
        } finally {
            connection.close();
        }
    }

    @Override
    public void removeLog(Date begin, Date end) throws Exception {
        Connection connection = locator.getRootConnection();
        connection.setAutoCommit(false);
        try {
            String appname = locator.getProjectName();
            Timestamp dbegin = new Timestamp(begin.getTime());
            Timestamp dend = new Timestamp(end.getTime());
            // Both date bounds are inclusive; matching ids are selected first and then deleted one
            // at a time with the stored procedure, all inside the same transaction.
            PreparedStatement sql = connection.prepareStatement(
                    " select GWASLOG_ID from GWASLOG" +
                    " where GWASLOG_APPNAME = ?" +
                    "   and GWASLOG_DATE >= ?" +
                    "   and GWASLOG_DATE <= ?");
            sql.setObject(1, appname);
            sql.setObject(2, dbegin);
            sql.setObject(3, dend);
            ResultSet rs = sql.executeQuery();
            StoredProc del = StoredProc.getInstance(connection, "GWASLOGDEL");
            while (rs.next()) {
                // The id is cast straight to Integer, so the driver must return that column as an
                // Integer.
                Integer id = (Integer)rs.getObject("GWASLOG_ID");
                del.setParam("GWASLOG_ID", id);
                del.execute();
            }
            rs.close();
            connection.commit();
        } catch (Exception ex) {
            connection.rollback();
            throw ex;
        } finally {
            connection.close();
        }
    }

}
