package zalratro.os.services;

import zalratro.db.AliasInfo;
import zalratro.db.DriverType;
import zalratro.db.StoredProc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Уведомление об отключении пользователей: пользователь, не приславший ping
 * (proguseractive.lastpingdatetime) за свой интервал pinginterval (секунды), считается отключённым;
 * для него вызывается процедура notificationdisconnect(proguser_id), а запись proguseractive удаляется
 */
public class NotificationDisconnectTask extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(NotificationDisconnectTask.class);
    private final AliasInfo alias;

    public NotificationDisconnectTask(AliasInfo alias, Properties p) {
        this.alias = alias;
    }

    @Override
    public void run() {
        try {
            Connection connection = alias.getConnection(alias.getLogin());
            connection.setAutoCommit(false);
            try {
                Statement stm = connection.createStatement();
                PreparedStatement del = connection.prepareStatement("DELETE FROM proguseractive WHERE proguser_id=?");
                try {
                    StoredProc notify = StoredProc.getInstance(connection, "notificationdisconnect");
                    // пользователи читаются заранее: commit может закрыть курсор
                    List<Integer> users = new ArrayList<>();
                    ResultSet rs = stm.executeQuery(String.format(
                            "SELECT proguser_id, lastpingdatetime, pinginterval, %s FROM proguseractive",
                            DriverType.byConnection(connection).getNativeSQL().NOW()));
                    try {
                        while (rs.next()) {
                            if (rs.getTimestamp(2).getTime() + rs.getInt(3) * 1000L < rs.getTimestamp(4).getTime()) {
                                users.add(rs.getInt(1));
                            }
                        }
                    } finally {
                        rs.close();
                    }
                    for (Integer proguser_id : users) {
                        try {
                            notify.clearAllParams();
                            notify.setParam("proguser_id", proguser_id);
                            notify.execute();
                            del.setInt(1, proguser_id);
                            del.executeUpdate();
                            connection.commit();
                            logger.info("Отключение пользователя [{}]", proguser_id);
                        } catch (Exception ex) {
                            connection.rollback();
                            logger.error(" ERROR (" + proguser_id + "): ", ex);
                        }
                    }
                } finally {
                    del.close();
                    stm.close();
                }
            } finally {
                connection.close();
            }
        } catch (Exception ex) {
            logger.error(" ERROR: ", ex);
        }
    }
}
