/*
 * Loads the ids and codes of capresource rows with resourcetype_id 12 for the configuration named
 * by the locator's "projectconfig" property, and keeps them in a static table keyed by code. The
 * table is shared by the whole JVM, so load must run before getAttr or get can return anything
 * other than null. A later load adds or overwrites entries without clearing old ones. Both lookups
 * return null for an unknown code.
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
 * Справочник аттрибутов
 */

public class DbAttr {

    private static final Logger logger = LoggerFactory.getLogger(DbAttr.class);

    private static Hashtable<String, Integer> attrs = new Hashtable<String, Integer>();

    public static void load(GResourceLocator locator, Connection c) throws Exception {
    PreparedStatement sql = c.prepareStatement(
        "SELECT capresource_id,  capresource_code" +
        " FROM capresource" +
        " WHERE resourcetype_id=12" +
        "   AND capconfig_id=?");
    try {
        sql.setObject(1, locator.getProperty("projectconfig"));
        ResultSet rs = sql.executeQuery();
        try {
        int count=0;
        while (rs.next()) {
            String code = Utils.trim(rs.getString("capresource_code"));
            // wasNull refers to the last column read, capresource_code. Rows with a null or empty
            // code are skipped but still counted in the logged total, and a duplicate code keeps
            // the id from its last row.
            if (!rs.wasNull() && !Utils.empty(code)) // todo нуллы привести. не уверен что аттрибуты могут быть со значением NULL
                attrs.put(code, rs.getInt("capresource_id"));
            count++;
        }
        logger.info(String.format("%d attr loaded", count));
        } finally {
        rs.close();
        }
    } finally {
        sql.close();
    }
    }

    public static Integer getAttr(String attrname) {
    return attrs.get(attrname);
    }

    /**
     * Будет просто возвращать тем, кто обращается напрямую
     */
    public static Object get(String attrname) {
        return attrs.get(attrname);
    }

}
