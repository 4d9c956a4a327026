package zalratro.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Пул объектов типа {@link DateFormat}.</p>
 *
 * Объект типа {@link DateFormat} используется для преобразования строкового
 * представления даты в объект типа {@link Date} и обратно.</p>
 *
 * Класс {@link DateFormat} не является потоко-безопасным. Решением проблемы
 * является использование пула объектов класса {@link DateFormat}. Пул
 * гарантирует доступ к объекту {@link DateFormat} в единственном потоке
 * выполнения.</p>
 *
 */
public class DateFormatPool extends Pool<DateFormat> {

    /**
     * One shared pool per pattern string. Pools from getInstance use the default locale and time
     * zone in effect when they are created.
     */
    private static final Map<String, DateFormatPool> cache = Collections.synchronizedMap(new HashMap<String, DateFormatPool>());

    /**
     * Ссылка на общий пул объектов для {@link DateFormat}.
     *
     * @param pattern шаблон даты
     * @return общий пул объектов для {@link DateFormat}
     */
    public static DateFormatPool getInstance(String pattern) {
        DateFormatPool df = cache.get(pattern);
        if (df == null) {
            cache.put(pattern, df = new DateFormatPool(pattern));
        }
        return df;
    }
    /**
     * Строит пул с шаблоном даты, локалью и часовым поясом.</p>
     *
     * Пул использует {@link SimpleDateFormat} и конструктор пула создает шаблон
     * для проверки корректности.</p>
     *
     * @param pattern шаблон даты.
     */
    public DateFormatPool(final String pattern, final Locale locale, final TimeZone zone) {
        super(new Factory<DateFormat>() {

            {
                // Instance initializer builds a throwaway SimpleDateFormat so a bad pattern throws
                // IllegalArgumentException from the pool constructor rather than on first use.
                new SimpleDateFormat(pattern);	// just to see if the pattern is legit
            }

            @Override
            public DateFormat createInstance() {
                DateFormat df;
                // Each pooled instance gets the pool's locale and zone, which both parse and
                // format use.
                df = new SimpleDateFormat(pattern, locale);
                df.setTimeZone(zone);
                return df;
            }

            @Override
            public void release(DateFormat df) {
            }

            @Override
            public boolean validate(DateFormat df) {
                return true;
            }
        });
    }

    public DateFormatPool(final String pattern, final Locale locale) {
        this(pattern, locale, TimeZone.getDefault());
    }

    public DateFormatPool(final String pattern, final TimeZone zone) {
        this(pattern, Locale.getDefault(), zone);
    }

    public DateFormatPool(final String pattern) {
        this(pattern, Locale.getDefault(), TimeZone.getDefault());
    }

    /**
     * Парсинг строки в дату.
     *
     * @param s строковое представление даты
     */
    public Date parse(String s) throws ParseException {
        // The instance is returned in finally so a ParseException does not keep it out of the
        // pool. Only one thread uses it between lock and unlock.
        DateFormat df = lock();
        try {
            return df.parse(s);
        } finally {
            unlock(df);
        }
    }

    /**
     * Преобразование даты в строку.
     *
     * @param d дата
     */
    public String format(Date d) {
        DateFormat df = lock();
        try {
            return df.format(d);
        } finally {
            unlock(df);
        }
    }
}
