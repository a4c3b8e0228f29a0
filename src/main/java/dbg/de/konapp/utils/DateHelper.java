/*
 * Computes day boundaries and day or month comparisons with Calendar in the device's default time
 * zone. Same-day checks reduce both dates to midnight and compare the resulting instants. Today
 * and yesterday are measured against the clock at the moment of the call.
 */
package dbg.de.konapp.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day and month comparisons in the device time zone.
 */
public class DateHelper {

    /**
     * Start of the current day.
     */
    public static Date getToday() {
        return getStartOfDay(new Date());
    }

    public static Date getStartOfDay(Date date) {
        // Calendar.getInstance uses the default time zone, so the same Date can fall on different
        // days on devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY is the 24-hour field, unlike HOUR; for example 14:35:20.500 becomes
        // 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Last millisecond of the day.
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // With 999 milliseconds, an inclusive range from getStartOfDay to getEndOfDay covers the
        // whole day.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // 3 March 08:00 and 3 March 23:59 both become 3 March 00:00, so they are equal.
        return getStartOfDay(date1).equals(getStartOfDay(date2));
    }

    public static boolean isSameMonth(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        // The year is compared too; otherwise March 2024 and March 2025 would match.
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over months and years: 1 January becomes 31 December of the
        // year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime());
    }

    /**
     * For example "Montag, 3. März 2025".
     */
    public static String localDateToHumanReadableString(LocalDate date) {
        // Locale.GERMANY gives German day and month names whatever the device's locale.
        return date.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMANY));
    }
}
