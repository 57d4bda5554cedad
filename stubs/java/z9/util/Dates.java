// Stand-in for the Z9 platform's class: fields of SQL times and dates, and building them.
package z9.util;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;

public class Dates {
    public static int extractHours(Time t) {
        return t.toLocalTime().getHour();
    }

    public static int extractMinutes(Time t) {
        return t.toLocalTime().getMinute();
    }

    public static int extractSeconds(Time t) {
        return t.toLocalTime().getSecond();
    }

    public static int extractYear(Date d) {
        return d.toLocalDate().getYear();
    }

    /** 1..12 */
    public static int extractMonth(Date d) {
        return d.toLocalDate().getMonthValue();
    }

    public static int extractDay(Date d) {
        return d.toLocalDate().getDayOfMonth();
    }

    public static Time buildSqlTime(int hours, int minutes, int seconds) {
        return Time.valueOf(LocalTime.of(hours, minutes, seconds));
    }

    /** month 1..12 */
    public static Date buildSqlDate(int year, int month, int day) {
        return Date.valueOf(LocalDate.of(year, month, day));
    }
}
