/*
 * Contract for request logging: call init once with a resource locator, then addLog for each
 * request and removeLog to purge a date range.
 */
package zalratro.logger;

import ServiceClass.GResourceLocator;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public interface Logger {
    /**
     * Distinct powers of two, so several can be combined in the one flags integer.
     */
    public static final int NEW_SESSION_BIT = 1;
    public static final int FIRST_VISIT_BIT = 2;
    public static final int ERROR_BIT = 4;

    void init(GResourceLocator locator) throws Exception;

    void addLog(HttpServletRequest request, String dataLocation, 
                Integer flags) throws Exception;

    void removeLog(Date begin, Date end) throws Exception;
}
