/*
 * Returns the start or end of the current year, month, week, day or hour. Each static getter
 * builds a fresh Calendar at the current time in the default zone and locale. One set method then
 * fixes its own field to the actual minimum or maximum and hands over to the next finer field,
 * down to milliseconds, before reading the time.
 */
package zalratro.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Набор методов для работы с датами.
 *
 */
@SuppressWarnings("unused")
public class DateUtils {

    /**
     * Owned by a single call only, so the mutating set methods never share state between callers.
     */
    private final Calendar calendar;

    private DateUtils(Calendar calendar) {
        super();
        this.calendar = calendar;
    }

    private static DateUtils getInstance() {
        return new DateUtils(Calendar.getInstance());
    }

    private Date setBeginOfYear() {
        // The month is changed before the day step, so the day maximum used next is that of the
        // new month: the end of the year lands on the last day of December.
        calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
        return setBeginOfMonth();
    }

    private Date setEndOfYear() {
        calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
        return setEndOfMonth();
    }

    private Date setBeginOfMonth() {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        return setBeginOfDay();
    }

    private Date setEndOfMonth() {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return setEndOfDay();
    }

    /**
     * Which Monday is chosen depends on the Calendar's first day of the week for the default
     * locale.
     */
    private Date setBeginOfWeek() {
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return setBeginOfDay();
    }

    private Date setEndOfWeek() {
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // The end of the week is six days after that Monday, then pushed to 23:59:59.999.
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        return setEndOfDay();
    }

    private Date setBeginOfDay() {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        return setBeginOfHour();
    }

    private Date setEndOfDay() {
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        return setEndOfHour();
    }

    private Date setBeginOfHour() {
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        return setBeginOfMinute();
    }

    private Date setEndOfHour() {
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        return setEndOfMinute();
    }

    private Date setBeginOfMinute() {
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        return setBeginOfSecond();
    }

    private Date setEndOfMinute() {
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        return setEndOfSecond();
    }

    private Date setBeginOfSecond() {
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * Every end chain stops here at millisecond 999, and every begin chain stops at millisecond 0.
     * Example: at 14:37:12.345, getBeginOfHour gives 14:00:00.000 and getEndOfHour gives
     * 14:59:59.999.
     */
    private Date setEndOfSecond() {
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    public static Date getBeginOfYear() {
        return getInstance().setBeginOfYear();
    }

    public static Date getEndOfYear() {
        return getInstance().setEndOfYear();
    }

    public static Date getBeginOfMonth() {
        return getInstance().setBeginOfMonth();
    }

    public static Date getEndOfMonth() {
        return getInstance().setEndOfMonth();
    }
    
    public static Date getBeginOfWeek() {
        return getInstance().setBeginOfWeek();
    }
    
    public static Date getEndOfWeek() {
        return getInstance().setEndOfWeek();
    }

    public static Date getBeginOfDay() {
        return getInstance().setBeginOfDay();
    }

    public static Date getEndOfDay() {
        return getInstance().setEndOfDay();
    }

    public static Date getBeginOfHour() {
        return getInstance().setBeginOfHour();
    }

    public static Date getEndOfHour() {
        return getInstance().setEndOfHour();
    }
}
