package zalratro.os.services;

import zalratro.db.AliasInfo;
import zalratro.db.StoredProc;
import zalratro.os.services.sms.NotificationTaskSMS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Отправка ожидающих уведомлений канала e-mail по SMTP (атрибуты mail.* элемента NOTIFICATION)
 */
public class NotificationTask extends TimerTask {

    private static final Logger logger = LoggerFactory.getLogger(NotificationTask.class);
    public static final int EMAIL_CAPCODE_ID = 9001;
    private final AliasInfo alias;
    private final Session session;
    /** Очищать/удалять сообщения */
    private final boolean clear;

    public NotificationTask(AliasInfo alias, final Properties p) {
        this.alias = alias;
        clear = "true".equalsIgnoreCase(p.getProperty("clear"));
        session = Session.getInstance(p, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(p.getProperty("mail.user"), p.getProperty("mail.password"));
            }
        });
    }

    @Override
    public void run() {
        try {
            Connection connection = alias.getConnection(alias.getLogin());
            connection.setAutoCommit(false);
            try {
                PreparedStatement sql = connection.prepareStatement(
                        "SELECT N.notification_id, N.notification_address, N.notification_text, N.notification_subj"
                        + " FROM notification N"
                        + " WHERE N.channelnotification_id=?"
                        + "   AND N.notification_status=0"
                        + " ORDER BY N.notification_date");
                try {
                    sql.setInt(1, EMAIL_CAPCODE_ID);
                    StoredProc notificationsend = StoredProc.getInstance(connection, "notificationsend");
                    StoredProc endf = clear ? StoredProc.getInstance(connection, "notificationdel") : notificationsend;
                    int sent = 0;
                    int errors = 0;
                    // строки читаются заранее: commit может закрыть курсор
                    List<Object[]> rows = new ArrayList<>();
                    ResultSet rs = sql.executeQuery();
                    try {
                        while (rs.next()) {
                            rows.add(new Object[]{rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                        }
                    } finally {
                        rs.close();
                    }
                    for (Object[] row : rows) {
                        int notification_id = (Integer) row[0];
                        String address = (String) row[1];
                        try {
                            NotificationTaskSMS.call(endf, notification_id, 1, null);
                            send(address, (String) row[3], (String) row[2]);
                            connection.commit();
                            sent++;
                        } catch (Exception ex) {
                            connection.rollback();
                            errors++;
                            logger.error(" ERROR (" + address + "): ", ex);
                            NotificationTaskSMS.call(notificationsend, notification_id, 2, ex.getMessage());
                            connection.commit();
                        }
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

    /** Отправить письмо; адреса через ";" или "," */
    private void send(String address, String subject, String text) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom();
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address.replace(';', ',')));
        message.setSubject(subject, "utf-8");
        message.setText(text, "utf-8", text.indexOf("<HTML>") == -1 ? "plain" : "html");
        Transport.send(message);
    }
}
