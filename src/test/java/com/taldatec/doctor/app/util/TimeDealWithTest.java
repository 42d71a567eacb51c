/*
 * Checks the chat time label from TimeDealWith.getNewChatTime at four ages: today, yesterday, two
 * days ago, and a day of last year.
 */
package com.taldatec.doctor.app.util;

import static org.junit.Assert.assertEquals;

import com.taldatec.doctor.app.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;
import java.util.Locale;

@RunWith(TestHost.Runner.class)
public class TimeDealWithTest {

    /**
     * Steps back whole days from now and then sets the hour and minute. Seconds and milliseconds
     * keep their current values.
     */
    private static Calendar daysAgo(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    @Test
    public void theLabelGetsCoarserWithAge() {
        assertEquals("08:05", TimeDealWith.getNewChatTime(daysAgo(0, 8, 5).getTimeInMillis()));
        assertEquals("昨天 23:59", TimeDealWith.getNewChatTime(daysAgo(1, 23, 59).getTimeInMillis()));

        Calendar earlier = daysAgo(2, 7, 30);
        // A time two days back shows as "MM-dd HH:mm". The year is prefixed only if that day falls
        // in an earlier year. For example, two days before January 1st is December 30th of the
        // year before, which gets the prefix.
        String day = String.format(Locale.ROOT, "%02d-%02d 07:30", earlier.get(Calendar.MONTH) + 1, earlier.get(Calendar.DAY_OF_MONTH));
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(earlier.get(Calendar.YEAR) == thisYear ? day : earlier.get(Calendar.YEAR) + "-" + day,
                TimeDealWith.getNewChatTime(earlier.getTimeInMillis()));

        Calendar lastYear = daysAgo(0, 7, 30);
        // Keeps 07:30 from daysAgo but moves the date to March 9th of last year. The expected
        // label is that year, a dash, then "03-09 07:30".
        lastYear.set(thisYear - 1, Calendar.MARCH, 9);
        assertEquals((thisYear - 1) + "-03-09 07:30", TimeDealWith.getNewChatTime(lastYear.getTimeInMillis()));
    }
}
