/*
 * Turns a timestamp in milliseconds into a chat time label by comparing its calendar day with
 * today in the default time zone. MessageBean's created_at is in seconds, so it must be multiplied
 * by 1000 first.
 */
package com.taldatec.doctor.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeDealWith {

    /**
     * The time label of a chat message, to the minute: "HH:mm" today, "昨天 HH:mm" yesterday,
     * "MM-dd HH:mm" earlier this year, else "yyyy-MM-dd HH:mm".
     */
    public static String getNewChatTime(long timeMillis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);
        // Starts at now and is moved back one day, so a single Calendar serves for both the today
        // check and the yesterday check.
        Calendar day = Calendar.getInstance();
        String pattern;
        if (sameDay(time, day)) {
            pattern = "HH:mm";
        } else {
            // add rolls over month and year ends: on 1 January this gives 31 December of the year
            // before.
            day.add(Calendar.DAY_OF_MONTH, -1);
            if (sameDay(time, day)) {
                pattern = "昨天 HH:mm";
            } else if (time.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                pattern = "MM-dd HH:mm";
            } else {
                pattern = "yyyy-MM-dd HH:mm";
            }
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * Compares year and day of year, so two days in different months are told apart correctly.
     */
    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
