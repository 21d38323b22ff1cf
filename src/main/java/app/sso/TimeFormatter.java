/*
 * Formats message timestamps as short relative phrases, day labels and clock times.
 * getRelativeTime handles ages under two days itself and passes older dates to formatDateLabel.
 * MessageTextFormatter uses formatTime for call events. Results depend on the clock and the
 * default locale at the moment of the call.
 */
package app.sso;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.swisscom.businesstelephony.android.R;
import app.logging.Logger2;

public class TimeFormatter {

    public static String getRelativeTime(Context context, Date d) {
        long one_second = 1000;
        long delta = (System.currentTimeMillis() - d.getTime());
        String time;

        //if less than 1 hour return in # minutes, in steps of 5
        if (delta < one_second * 60 * 60) {
            // Integer division makes five-minute buckets. A delta of 17 minutes (1,020,000 ms)
            // divided by 300000 gives 3, shown as 15, and anything under five minutes shows 0. A
            // date in the future gives a negative delta, which also falls into this branch.
            time = "" + ((int) ((float) (delta / 300000L))) * 5;
            return context.getString( R.string.time_minutes_ago, time);
        }
        //if less than 2 hours return "about an hour ago"
        else if (delta < one_second * 60 * 60 * 2) {
            return context.getString( R.string.time_about_hour_ago);
        }
        //if less than 24 hours, return in # hours
        else if (delta < one_second * 60 * 60 * 24) {
            // Integer division truncates: 5.5 hours (19,800,000 ms) shows as 5.
            time = "" + (int) ((float) (delta / 3600000L));
            return context.getString( R.string.time_hours_ago, time);
        }
        //if less than two days, return as "yesterday"
        else if (delta < one_second * 60 * 60 * 24 * 2) {
            // This goes by elapsed time, not calendar days. A message 30 hours old gets this label
            // even when it falls two calendar days back.
            return context.getString( R.string.time_yesterday);
        }
        //otherwise return a date label
        else {
            return formatDateLabel(context, d.getTime());
        }
    }

    /**
     * Labels by calendar: today, then the previous calendar day, then a weekday name within 7
     * days, otherwise a short weekday, month, day and year. Returns null only if formatting
     * throws, after logging the error.
     */
    public static String formatDateLabel(Context context, long timestamp) {
        try {
            Date dateObject = new Date(timestamp);
            Calendar messageCal = Calendar.getInstance();
            messageCal.setTimeInMillis(timestamp);
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            String dateText = "";

            if (DateUtils.isToday(timestamp)) {
                dateText = context.getResources().getString(R.string.today);
            } else if (messageCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && messageCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                dateText = context.getResources().getString(R.string.yesterday);
            } else if (TimeUnit.MILLISECONDS.toDays(Math.abs(System.currentTimeMillis() - messageCal.getTimeInMillis())) < 7) {
                dateText = new SimpleDateFormat("EEEE", Locale.getDefault()).format(dateObject);
            } else {
                dateText = new SimpleDateFormat("EEE',' MMM d y",
                        Locale.getDefault()).format(dateObject);
            }

            return dateText;
        } catch (Exception e) {
            Logger2.error("DateTimeFormatter", e.getMessage(), e);
        }
        return null;
    }

    public static String formatTime(Date d) {
        // Short style in the default locale, so the 12- or 24-hour form and separators follow the
        // device setting.
        DateFormat r = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        return r.format(d);
    }


}
