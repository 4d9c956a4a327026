/*
 * Keeps a process-wide table of JDBC connections, each wrapped in a ConnectHolder with a name and
 * database type, under a random key. registerConnect stores a holder and returns its key, and
 * unregisterConnect drops it. The factory from getFactory finds a holder by receiving that key as
 * the user name; the server name and password are not consulted. The table is a Hashtable, so each
 * single put, get or remove is synchronized.
 */
package zalratro.db.dbximpl;

import com.zalratro.dbx.ConnectHolder;
import com.zalratro.dbx.ConnectionFactory;
import com.zalratro.dbx.FactoryLocator;

import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Random;

public class GeliosFactory implements FactoryLocator {
    private static final Hashtable connects=new Hashtable();
    private static final Random r=new SecureRandom();
    public static String registerConnect(Connection connect,String name,String dbType){
        ConnectHolder h=new ConnectHolder();
        h.setConnect(connect);
        h.setName(name);
        h.setDbType(dbType);
        String key=genUniqueKey();
        connects.put(key,h);
        return key;
    }

    public static void unregisterConnect(String key){
        connects.remove(key);
    }

    private static String genUniqueKey(){
        String key;
        // Цикл на тот случай, если в структуре уже существует данный ключ - создадим другой
        do {
            key=genKey();
        } while (connects.containsKey(key));
        return key;
    }

    /**
     * Builds 16 random bytes, each as two lowercase hex digits with a leading zero where needed
     * (10 becomes "0a"), so every key is 32 characters long.
     */
    private static String genKey(){
        String s="";
        for (int i=0;i<16;i++){
            String t=Integer.toHexString(r.nextInt(256));
            if (t.length()<2){
                t="0"+t;
            }
            s+=t;
        }
        return s;
    }


    public ConnectionFactory getFactory() {
        return new ConnectionFactory() {
            @Override
            public ConnectHolder getConnection(String serverName_, String userName_, String password_) {
                // Gives null when no holder is registered under the key.
                return (ConnectHolder) connects.get(userName_);
            }
        };
    }
}
