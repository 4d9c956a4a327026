/*
 * Timer task that loads today's exchange rates from a daily-rates web service into the cursval
 * table for a configured list of currencies and one rate type. The constructor reads the
 * semicolon-separated valuta list, cursvaltype and an optional serviceurl from properties. Each
 * run first checks every configured code against the service and resolves its
 * cursvaltypevaluta_id. It then fetches today's rates and updates or inserts one row per matching
 * currency, all in one transaction that is rolled back on any error. Errors are logged inside run,
 * so no exception escapes to the Timer thread.
 */
package zalratro.os.services;

import zalratro.db.AliasInfo;
import zalratro.db.DriverType;
import zalratro.db.NativeSQL;
import zalratro.db.StoredProc;
import zalratro.utils.Utils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CursvalTask extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(CursvalTask.class);
    final private AliasInfo alias;
    final private String[] valuta;
    /**
     * Refilled by each run in the same order as valuta, so index j holds the id for valuta[j].
     */
    final private Integer[] cursvaltypevaluta_id;
    final private String cursvaltype;
    
    final private String serviceurl;
    
    public CursvalTask(AliasInfo alias, Properties p) throws Exception {
        this.alias = alias;
        // Codes are separated by semicolons; for example, "USD; EUR" gives two entries, which are
        // trimmed wherever they are compared.
        valuta = p.getProperty("valuta").split(";");
        if (valuta == null || valuta.length == 0) {
            throw new Exception("Attribute \"valuta\" not found");
        }
        cursvaltype = p.getProperty("cursvaltype");
        if (cursvaltype == null || cursvaltype.length() == 0) {
            throw new Exception("Attribute \"cursvaltype\" not found");
        }
        cursvaltypevaluta_id = new Integer[valuta.length];
        
        // Optional; when absent, run falls back to DailyInfoService.DEFAULT_URL.
        serviceurl = p.getProperty("serviceurl");
    }

    public void run() {
        try {
            final DailyInfoService s = new DailyInfoService(Utils.nvl(serviceurl,DailyInfoService.DEFAULT_URL));
            List<DailyInfoService.ValuteData> list_val = s.enumValutes(false);
            Connection connection = alias.getConnection(alias.getLogin(), false);
            final NativeSQL nativeSQL = DriverType.byConnection(connection).getNativeSQL();
            final Statement stm = connection.createStatement();
            ResultSet rs = null;
            try {
                int i,j;
                // The rate type must already exist in cursvaltype. An unknown code ends the run
                // before any write.
                rs = stm.executeQuery( "SELECT cursvaltype_id FROM cursvaltype WHERE cursvaltype_code = '" + cursvaltype.trim() + "'" );
                if (!rs.next()) {
                    throw new Exception("CURSVALTYPE \"" + cursvaltype + "\" not registered");
                }

                final int cursvaltype_id = rs.getInt(1);
                rs.close();
                for (j = 0; j < valuta.length; j++){
                    // Linear search, case-insensitive after trimming, that skips null entries and
                    // null codes. The loop leaves i equal to the list size only when no service
                    // entry matches.
                    for (i = 0; i < list_val.size(); i++){
                        if (list_val.get(i) != null)
                        {
                            if (list_val.get(i).VcharCode != null)
                            {
                                if (list_val.get(i).VcharCode.equalsIgnoreCase(valuta[j].trim())){
                                    break;
                                }
                            }
                        }
                    }
                    if (i == list_val.size()) {
                        throw new Exception("Code \"" + valuta[j] + "\" not found in http://web.cbr.ru");
                    }
                    // The notation is matched upper-cased, so "usd" in the properties finds a USD
                    // row.
                    rs = stm.executeQuery( "SELECT valuta_id FROM valuta WHERE valuta_notation = '" + valuta[j].trim().toUpperCase() + "'" );
                    if (!rs.next()) {
                        throw new Exception("Code \"" + valuta[j] + "\" not registered");
                    }
                    final int valuta_id = rs.getInt(1);
                    rs.close();
                    rs = stm.executeQuery( "SELECT cursvaltypevaluta_id FROM cursvaltypevaluta WHERE valuta_id = " + valuta_id + " AND cursvaltype_id = " + cursvaltype_id );
                    if (!rs.next()) {
                        throw new Exception("CURSVALTYPEVALUTA \"" + valuta[j] + "\" not registered");
                    }
                    cursvaltypevaluta_id[j] = rs.getInt(1);
                }

                // Обновление по всем валютам достижимым на web.cbr.ru
                final Date current = new Date( System.currentTimeMillis() );
                // Rates for the current date. Only entries whose code appears in valuta are
                // written.
                List<?> list; list = s.getCursOnDate(current);
                final StoredProc sqlins = StoredProc.getInstance(connection, "cursvalins" );
                final StoredProc sqlupd = StoredProc.getInstance( connection, "cursvalupd" );
                for(i=0; i<list.size(); i++){
                    final DailyInfoService.ValuteCursOnDate tmp = (DailyInfoService.ValuteCursOnDate)list.get(i);
                    for(j=0; j<valuta.length; j++){
                        if (valuta[j].trim().equalsIgnoreCase(tmp.VchCode)){
                            // Looks for an existing row for this currency and rate type dated
                            // today. It compares only the date part of cursval_date, in the SQL
                            // dialect chosen for the connection's driver.
                            rs = stm.executeQuery( String.format("SELECT cursval_id FROM cursval WHERE cursvaltypevaluta_id = %s" +
                                    "   AND %s = %s", cursvaltypevaluta_id[j], nativeSQL.DT2D("cursval_date"),nativeSQL.TODAY()));
                            if (rs.next())
                            {
                                final Integer cursval_id = rs.getInt(1);
                                sqlupd.setParam( "cursvaltypevaluta_id", cursvaltypevaluta_id[j] );
                                sqlupd.setParam( "cursval_id", cursval_id );
                                sqlupd.setParam( "cursval_date", Utils.truncDataTime(current) );
                                // Stores the rate per single unit: the quoted rate divided by the
                                // nominal. For example, 45.5 quoted for 100 units stores 0.455.
                                sqlupd.setParam( "cursval_summa", tmp.Vcurs.doubleValue() / tmp.Vnom.intValue() );
                                sqlupd.execute();
                            }else{
                                sqlins.setParam( "cursvaltypevaluta_id", cursvaltypevaluta_id[j] );
                                sqlins.setParam( "cursval_date", Utils.truncDataTime(current) );
                                sqlins.setParam( "cursval_summa", tmp.Vcurs.doubleValue() / tmp.Vnom.intValue() );
                                sqlins.execute();
                            }
                            rs.close();
                            logger.info( " Valuta: [{} - {} / {} ({})", tmp.VchCode, tmp.Vcurs, tmp.Vnom, cursvaltypevaluta_id[j] );
                        }
                    }
                }
                // Commits only after every matching currency is written, so a failure midway
                // leaves none of today's rates from this run.
                connection.commit();
            }catch (Exception ex){
              connection.rollback();
              throw ex;
            }finally{
                if (stm != null) {
                    stm.close();
                }
                connection.close();
            }
        }catch (Exception ex){
            logger.error("ERROR: ", ex);
        }
    }
}
