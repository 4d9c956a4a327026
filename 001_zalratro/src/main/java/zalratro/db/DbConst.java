/*
 * Loads the display values of constants, which are capresource rows with resourcetype_id 13 for
 * the configuration named by the locator's "projectconfig" property, into a static table keyed by
 * trimmed code. The left join keeps constants that have no value row and stores them as an empty
 * string. The table is shared JVM-wide and is not cleared between loads, so load must run before
 * getConst or get returns anything other than null for a code.
 */
package zalratro.db;

import ServiceClass.GResourceLocator;

import zalratro.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Хранит список констант загруженных из базы данных.
 * Пока позволяет получать константы по обычному имени.
 */
public class DbConst {

    private static final Logger logger = LoggerFactory.getLogger(DbConst.class);

    private static final Hashtable<String, String> consts = new Hashtable<String,String>();

    public static void load(GResourceLocator locator, Connection connection) throws Exception {
    PreparedStatement sql = connection.prepareStatement(
        "SELECT CR.capresource_code,  CV.constantvalue_display" +
        " FROM capresource CR" +
        " LEFT OUTER JOIN constantvalue CV ON CV.constant_id=CR.capresource_id" +
        " WHERE CR.resourcetype_id=13" +
        "   AND CR.capconfig_id=?");
    try {
        sql.setString(1, locator.getProperty("projectconfig"));
        ResultSet rs = sql.executeQuery();
        try {
        int count=0;
        while (rs.next()) {
            String code = Utils.trim(rs.getString("capresource_code"));
            String value = Utils.trim(rs.getString("constantvalue_display"));
            if (!Utils.empty(code))
                consts.put(code, Utils.nvl(value,""));
            count++;
        }
        logger.info(String.format("%d const loaded", count));
        } finally {
        rs.close();
        }
    } finally {
        sql.close();
    }
    }

    public static String getConst(String constName) {
    return consts.get(constName);
    }

    public static Object get(String constname) {
        return consts.get(constname);
    }

}
