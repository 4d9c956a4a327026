package zalratro.xml.xsd.conv;

import zalratro.utils.DateFormatPool;
import zalratro.xml.xsd.BaseConvert;
import zalratro.xml.xsd.TypeDesc;

import java.util.Date;
import java.util.TimeZone;

/**
 * Реализация конвертеров Даты и Времени.
 *
 */
public class DateTimeConv extends BaseConvert {

    public DateTimeConv(TypeDesc typeDesc) {
        super(typeDesc);
    }


    /**
     * A trailing "Z" or "+hh:mm"/"-hh:mm" sets the zone; with no suffix the default raw offset is
     * assumed.
     */
    public Object string2Java(String value) throws Exception {
        if (value == null) {
            return null;
        }
        int zoneOffset = TIMEZONE_OFFSET;
        int len = value.length();
        if (len > 0 && value.charAt(len - 1) == 'Z') {
            zoneOffset = 0;
            value = value.substring(0, len - 1);
        } else if (len > 6 && (value.charAt(len - 6) == '+' || value.charAt(len - 6) == '-') && value.charAt(len - 3) == ':') {
            int hh = Integer.parseInt(value.substring(len - 5, len - 3));
            int mm = Integer.parseInt(value.substring(len - 2));
            // For "+03:30": (3*60+30)*60*1000 = 12600000 ms.
            zoneOffset = (hh * 60 + mm) * 60 * 1000;
            if (value.charAt(len - 6) == '-') {
                zoneOffset = -zoneOffset;
            }
            value = value.substring(0, len - 6);
        }
        Date date = df.parse(value);
        // The text is parsed in the default offset zone, so adding default minus given offset
        // gives the instant it names. With default +03:00 and "10:00:00Z", the result is 13:00
        // local.
        return new Date(date.getTime() + TIMEZONE_OFFSET - zoneOffset);
    }


    public String java2String(Object obj) {
        if (obj == null) {
            return null;
        }
        // Always writes the default offset, never "Z", whatever zone the value was read in.
        return df.format((Date) obj) + xsdOffset;
    }


    /**
     * Смещение временной зоны в милисекундах (TimeZone.getDefault().getRawOffset()).
     * По этому смещению формируется {@link #xsdOffset} и {@link #offsetTimeZone}.
     *
     */
    public static final int TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();

    /**
     * Смещение временной зоны по умолчанию в виде '+hh:mm'.
     *
     */
    private static final String xsdOffset;
    /**
     * Временная зона смещения по умолчанию.
     *
     */
    private static final TimeZone offsetTimeZone;
    /**
     * Пул форматов даты и времени без смещения временной зоны.
     *
     */
    private static final DateFormatPool df;
    static {

        // --- начало расчета смещения
        String sgn = "+";
        // Integer division drops sub-minute parts. For -12600000 ms: m=210, sign "-", then h=3,
        // m=30, giving "-03:30".
        int m = TIMEZONE_OFFSET / 1000 / 60; // минуты
        if (m < 0) {
            m = -m;
            sgn = "-";
        }
        int h = m / 60; // часы
        m = m - h * 60; // остаток минут

        xsdOffset = sgn + leftPad(Integer.toString(h), 2, "0") + ":" + leftPad(Integer.toString(m), 2, "0"); // смещение в виде '+hh:mm'
        final String ID = "GMT" + xsdOffset;
        offsetTimeZone = TimeZone.getTimeZone(ID);
        // --- конец расчета смещения

        // Устанавливаем таймзону равную смещению
        TimeZone.setDefault(offsetTimeZone);
        // The zone is a fixed offset built from the raw offset, so daylight saving never applies.
        // Loading this class also replaces the JVM default zone for all other date code.
        df = new DateFormatPool("yyyy-MM-dd'T'HH:mm:ss", offsetTimeZone);
    }

    /**
     * Left pad a String with a specified String.
     * <p/>
     * <p>Pad to a size of <code>size</code>.</p>
     * <p/>
     * <pre>
     *   leftPad(null, *, *)      = null
     *   leftPad("", 3, "z")      = "zzz"
     *   leftPad("bat", 3, "yz")  = "bat"
     *   leftPad("bat", 5, "yz")  = "yzbat"
     *   leftPad("bat", 8, "yz")  = "yzyzyzbat"
     * </pre>
     *
     * @param str     the String to pad out, may be null
     * @param size    the size to pad to
     * @param padWith the String to pad with
     * @return left padded String or original String if no padding is necessary,
     *         <code>null</code> if null String input
     */
    private static String leftPad(String str, int size, String padWith) {
        if (str == null) {
            return null;
        }
        while (str.length() < size) {
            str = padWith + str;
        }
        return str;
    }


}
