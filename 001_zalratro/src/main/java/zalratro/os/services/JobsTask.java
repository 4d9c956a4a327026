package zalratro.os.services;

import zalratro.db.AliasInfo;
import zalratro.db.DriverType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Запуск заданий (capjob), время запуска которых наступило (capjob_nextstart)
 * и которые сейчас не выполняются
 */
public class JobsTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(JobsTask.class);
    final private AliasInfo alias;

    public JobsTask(AliasInfo alias, Properties p) {
        this.alias = alias;
    }

    public void run() {
        try {
            Connection connection = alias.getConnection(alias.getLogin());
            try {
                Statement stm = connection.createStatement();
                try {
                    ResultSet rs = stm.executeQuery(String.format(
                            "SELECT J.capjob_id, J.capresource_id, J.capjob_failiterationcount, J.capjob_failiterationinterval"
                            + " FROM capjob J"
                            + " WHERE J.capjob_nextstart <= %s"
                            + "   AND NOT EXISTS (SELECT H.capjobhistory_id FROM capjobhistory H"
                            + "     WHERE H.capjob_id = J.capjob_id AND H.capjobstate_id = %d)",
                            DriverType.byConnection(connection).getNativeSQL().NOW(), CapJob.STATUS_RUN));
                    while (rs.next()) {
                        logger.info("Запуск задания [{}]", rs.getInt(1));
                        CapJob.startJob(rs.getInt(1), alias, rs.getInt(2), rs.getInt(3), rs.getInt(4));
                    }
                } finally {
                    stm.close();
                }
            } finally {
                connection.close();
            }
        } catch (Exception ex) {
            logger.error("ERROR: ", ex);
        }
    }
}
