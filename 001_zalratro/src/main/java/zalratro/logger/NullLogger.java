/*
 * Implements Logger with empty methods: init keeps no locator, addLog writes nothing and removeLog
 * deletes nothing.
 */
package zalratro.logger;

import ServiceClass.GResourceLocator;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class NullLogger implements Logger {

    @Override
    public void init(GResourceLocator locator) throws Exception {
    }

    @Override
    public void addLog(HttpServletRequest request, String dataLocation, Integer flags) throws
        Exception {
    }

    @Override
    public void removeLog(Date begin, Date end) throws Exception {
    }

}
