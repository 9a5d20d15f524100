/*
 * Converts between values and the text forms the app uses: distances to metre or kilometre labels,
 * fixed-position date strings to Date, and Date back to string. Parsing and formatting methods
 * return null instead of throwing on bad input.
 */
package pl.ralririo.pgo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Parser {
    /**
     * Null gives null. Below 1000 the value prints as whole metres, so 850 gives 850 m. From 1000
     * up it is divided by 1000, with one decimal under 10 km and none above, so 1500 gives 1.5 km
     * and 12345 gives 12 km. String.format uses the default locale, so the decimal separator may
     * be a comma.
     */
    public static String toFormattedDistance(Float distance) {
        String result = null;
        if(distance != null) {
            if(distance >= 1000) {
                distance = distance / 1000;
                result = String.format((distance >= 10 ? "%.0f km" : "%.1f km"), distance);
            } else {
                result = String.format("%.0f m", distance);
            }
        }
        return result;
    }

    public static Date toDate(String date) {
        return toDate(date, false);
    }

    /**
     * Reads digits at fixed positions: year 0-3, month 5-6, day 8-9 and, unless onlyDate, hour
     * 11-12, minute 14-15 and second 17-18; the separators are not checked. Month is lowered by
     * one for Calendar's zero-based months, and starting from epoch zero leaves milliseconds at
     * zero. A null, short or non-numeric string returns null.
     */
    public static Date toDate(String date, Boolean onlyDate) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(0);

            Integer y = Integer.parseInt(date.substring(0, 4));
            Integer M = Integer.parseInt(date.substring(5, 7));
            Integer d = Integer.parseInt(date.substring(8, 10));
            Integer h = onlyDate ? 0 : Integer.parseInt(date.substring(11, 13));
            Integer m = onlyDate ? 0 : Integer.parseInt(date.substring(14, 16));
            Integer s = onlyDate ? 0 : Integer.parseInt(date.substring(17, 19));

            c.set(y, M - 1, d, h, m, s);
            return c.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the string parser, this passes month to Calendar unchanged, so callers must give it
     * zero-based.
     */
    public static Date toDate(Integer year, Integer month, Integer day) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(0);

            //noinspection MagicConstant
            c.set(year, month, day, 0 , 0, 0);
            return c.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    public static String toString(Date date) {
        return toString(date, false);
    }

    public static String toString(Date date, Boolean onlyDate) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat(onlyDate ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss");
            return fmt.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String parseToDisplayDate(Date date) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return fmt.format(date);
        } catch (Exception e) {
            return null;
        }
    }
}
