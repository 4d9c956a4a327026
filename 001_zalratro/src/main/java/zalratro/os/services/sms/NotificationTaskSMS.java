/*
 * Sends queued SMS notifications from the database through an HTTP JSON gateway on each timer run.
 * run selects unsent rows for one channel in date order. For each row it marks or deletes the row
 * through a stored procedure inside a transaction, posts the message with send, and commits only
 * if the gateway accepted it. Failed rows are tracked in the pending map, which lives as long as
 * the task instance, with a doubling delay. When the retries run out, the row is marked as failed
 * with the error text.
 */
package zalratro.os.services.sms;

import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;
import zalratro.utils.Base64;
import zalratro.utils.HttpClient;
import zalratro.utils.Utils;
import zalratro.utils.json.JSON;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationTaskSMS extends TimerTask {

    private static final Logger logger = LoggerFactory.getLogger(NotificationTaskSMS.class);
    /**
     * Channel id that selects SMS rows in the notification table; run binds it as the query
     * parameter.
     */
    public static final int SMS_CAPCODE_ID = 9002;
    private final AliasInfo alias;
    private final Properties p;
    /** Очищать/удалять сообщения */
    private final boolean clear;

    public NotificationTaskSMS(AliasInfo alias, Properties p) {
        this.alias = alias;
        this.p = p;
        // Only the literal "true", in any case, turns clearing on; a missing property or any other
        // value leaves it off.
        clear = "true".equalsIgnoreCase(p.getProperty("clear"));
    }

    @Override
    public void run() {
        try {
            Connection connection = alias.getConnection(alias.getLogin());
            // Manual commit ties each row's status change to the outcome of its send: a commit
            // follows a good send, and a rollback follows any failure.
            connection.setAutoCommit(false);
            try {
                PreparedStatement sql = connection.prepareStatement(
                        "SELECT N.notification_id, "
                        + " N.channelnotification_id, "
                        + " N.notification_address, "
                        + " N.notification_text, "
                        + " N.notification_date, "
                        + " N.notification_subj"
                        + " FROM notification N"
                        + " WHERE N.channelnotification_id=?"
                        + "   AND N.notification_status=0"
                        + " ORDER BY N.notification_date");
                try {
                    sql.setInt(1, SMS_CAPCODE_ID);
                    StoredProc notificationsend = StoredProc.getInstance(connection, "notificationsend");
                    // With clearing on, a sent row is removed by notificationdel instead of being
                    // marked by notificationsend; notificationsend is still used for the final
                    // failed status.
                    StoredProc endf = clear ? StoredProc.getInstance(connection, "notificationdel") : notificationsend;
                    logger.info(Utils.FormatterTime.format(new Date()) + " Send NOTIFICATION");
                    int sent = 0;
                    int errors = 0;
                    ResultSet rs = sql.executeQuery();
                    try {
                        while (rs.next()) {
                            Integer notification_id = rs.getInt("notification_id");
                            // A row that failed earlier is skipped until its retry time has
                            // passed; rows with no entry go straight to sending.
                            DelayedItem item = pending.get(notification_id);
                            if (item != null && item.retryTime > System.currentTimeMillis()) {
                                continue;
                            }
                            String address = rs.getString("notification_address");
                            String text = rs.getString("notification_text");
                            try {
                                // The row is marked with status 1 (or deleted) before sending, so
                                // a failed send or a gateway error rolls this back and the row
                                // keeps status 0.
                                call(endf, notification_id, 1 /*notification_status*/, null);
                                send(address, text);
                                connection.commit();
                                pending.remove(notification_id);
                                sent++;
                            } catch (Exception ex) {
                                connection.rollback();
                                errors++;
                                logger.error(" ERROR (" + address + "): ", ex);
                                // The first failure of a row creates its retry state; later
                                // failures reuse the entry found in the map.
                                if (item == null) {
                                    item = new DelayedItem(notification_id);
                                }
                                // nextTry succeeds five times per row, with waits of 5, 10, 20, 40
                                // and 80 minutes, so a row gets six send attempts before this
                                // branch gives up.
                                if (item.nextTry()) {
                                    pending.put(item.notification_id, item);
                                    logger.info("Сообщение ожидает повторной отправки (notification_id=[{}]). Время повтора [{}]. Осталось попыток [{}].",
                                            new Object[]{
                                                notification_id,
                                                Utils.FormatterTime.format(new Date(item.retryTime)),
                                                item.retriesCount});
                                } else {
                                    pending.remove(notification_id);
                                    try {
                                        // Status 2 with the exception message is committed; if
                                        // that call fails it is only logged, the row stays at
                                        // status 0 and has no retry state left.
                                        call(notificationsend, notification_id, 2 /*notification_status*/, ex.getMessage());
                                        connection.commit();
                                    } catch (Exception ex1) {
                                        logger.error("call notificationsend error", ex1);
                                    }
                                }
                            }
                        }
                    } finally {
                        rs.close();
                    }
                    logger.info(" SENT: [{}], ERRORS: [{}]", sent, errors);
                } finally {
                    sql.close();
                }
            } finally {
                connection.close();
            }
        } catch (Exception ex) {
            logger.error(" ERROR: ", ex);
        }
    }

    /**
     * Clears the procedure's parameters and binds notification_id by name; status and error text
     * are bound only when the procedure declares them, so procedures without those parameters can
     * be called too.
     */
    public static void call(StoredProc sql, Integer notification_id, Integer notification_status, String notification_senderror) throws SQLException {
        sql.clearAllParams();
        sql.setParam("notification_id", notification_id);
        int i = sql.getParamIndex("notification_status");
        if (i >= 0) {
            sql.setParam(i, notification_status);
        }
        i = sql.getParamIndex("notification_senderror");
        if (i >= 0) {
            sql.setParam(i, notification_senderror);
        }
        sql.execute();
    }

    /**
     * Retry state for one notification: attempts left, the current delay in minutes, and the
     * earliest time it may be sent again.
     */
    private class DelayedItem {

        final Integer notification_id;
        int retriesCount = 5;  // Количество попыток
        int delay = 5;         // Начальный интервал повторной отправки, минуты
        long retryTime; // Время следующей отправки

        DelayedItem(Integer notification_id) {
            this.retryTime = System.currentTimeMillis();
            this.notification_id = notification_id;
        }

        /**
         * Returns false once the attempts are used up; otherwise it schedules the next try delay
         * minutes from now and doubles the delay. Example: the first call sets the retry time to
         * now plus 5 minutes, the count to 4 and the delay to 10.
         */
        boolean nextTry() {
            if (retriesCount <= 0) {
                return false;
            }
            retryTime = System.currentTimeMillis() + delay * 60 * 1000;
            retriesCount--;
            delay *= 2;
            return true;
        }
    }
    // key = notification_id
    private final Map<Integer, DelayedItem> pending = new HashMap<Integer, DelayedItem>();

    /**
     * Отправить через шлюз
     */
    public void send(String phone, String text) throws Exception {
        // Gateway settings are read from the properties on every call. Any exception here, from a
        // bad phone number, the request or the reply check, makes run roll back and schedule a
        // retry.
        String baseUrl = p.getProperty("baseUrl");
        String auth = p.getProperty("auth");
        String from = p.getProperty("from");
        URL url = new URL(baseUrl);

        MessageElement data = new MessageElement();
        data.from = from;
        data.to = formatPhone(phone);
        data.message = text;

        String postData = JSON.serialize(data);
        logger.info("postData = " + postData);

        HttpClient http = new HttpClient();
        http.setRequestHeader("Content-Type", "application/json");
        http.setRequestCharset("utf-8");
        if (auth != null) {
            http.setRequestHeader("Authorization", "Basic " + Base64.encode(auth.getBytes("utf-8")));
        }
        String resData = http.doRequest(url, postData);
        logger.info("resData = " + resData);
        checkResponse(resData);
    }

    /**
     * Keeps digits only, drops one leading 7 or 8, requires exactly ten digits to be left and
     * prefixes 7. Example: "8 (900) 000-00-00" gives 89000000000, then 9000000000, then
     * 79000000000.
     */
    private static long formatPhone(String phone) {
        if (phone == null) {
            throw new NullPointerException("phone is null");
        }
        String val = phone.replaceAll("\\D", "").replaceAll("^(7|8)", "");
        if (val.length() != 10) {
            throw new IllegalArgumentException("Номер телефона указан неверно");
        }
        val = "7" + val;
        return Long.parseLong(val);
    }

    /**
     * Accepts only a reply shaped as {"result":{"status":{"code":...,"description":...}}}; code 0
     * means success, and any other code throws with the gateway's description.
     */
    @SuppressWarnings("unchecked")
    private void checkResponse(String resData) throws Exception {
        Object obj;
        try {
            obj = JSON.deserialize(resData);
        } catch (Exception ex) {
            throw new Exception("Неожиданный ответ от смс-шлюза: " + resData, ex);
        }
        try {
            Map<String, Object> data = (Map<String, Object>) obj;
            Map<String, Object> result = (Map<String, Object>) data.get("result");
            Map<String, Object> status = (Map<String, Object>) result.get("status");
            Number code = (Number) status.get("code");
            String description = (String) status.get("description");
            if (code.intValue() != 0) {
                throw new Exception(description);
            }
        } catch (RuntimeException ex) {
            throw new Exception("Неожиданный ответ от смс-шлюза: " + obj, ex);
        }
    }

    public class MessageElement {
        public String from;
        public long to;
        public String message;
    }
}
