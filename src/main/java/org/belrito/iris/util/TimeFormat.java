package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts of the app: message and room event times, presence expiry and zone labels,
 * and the timestamp stamped into contact storage.
 */
public class TimeFormat {

    private static final String[] EXPIRY_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"
    };

    private TimeFormat() {
    }

    /**
     * The current instant in UTC, e.g. "2024-05-01T09:30:00.000Z".
     */
    public static String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String format(Context context, long timestamp) {
        return formatTime(context, timestamp);
    }

    public static String formatTime(Context context, long timestamp) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(timestamp));
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static String formatTime(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * The day of a timestamp relative to today ("Today", "Yesterday", or the date), with the time
     * of day appended when withTime is set.
     */
    public static String formatDay(Context context, long timestamp, boolean withTime) {
        String day = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS).toString();
        return withTime ? day + " " + formatTime(context, timestamp) : day;
    }

    /**
     * A presence expiry as sent by the server, shown as date and time; text that is not a known
     * date format is returned as it is.
     */
    public static String formatExpiryTime(Context context, String expTime) {
        if (TextUtils.isEmpty(expTime)) {
            return expTime;
        }
        for (String pattern : EXPIRY_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            if (pattern.endsWith("'Z'")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                Date date = format.parse(expTime);
                return DateUtils.formatDateTime(context, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return expTime;
    }

    public static Date getTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Date addMinutes(int minutes, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * A zone offset text such as "+02:00" shown as "(GMT+02:00)"; empty for no zone.
     */
    public static String getTimeZoneLabel(String timeZone, Context context) {
        if (TextUtils.isEmpty(timeZone)) {
            return "";
        }
        return "(GMT" + timeZone + ")";
    }
}
