package com.norvolin.base.helpers;

import org.joda.time.DateTime;

public class TimeHelper {

    /**
     *
     *  1) letztes Datum in Vergangenheit
     *  2) erstes Datum in Zukunft
     *
     *  z.B.: wenn das erste Datum in Zukuft liegt, dann ist es "in Zeit"
     *         und wenn das letzete Datum in Zukunft liegt, dann ist es auch "in Zeit"
     */
    public static boolean isTodayBetweenDates(String d1st_date, String d2nd_date) {
        // Parses both strings on every call; true only when both comparisons against the current
        // time hold.
        DateTime today  = new DateTime();
        DateTime d1date = new DateTime(d1st_date);
        DateTime d2date = new DateTime(d2nd_date);
        return today.isAfter(d1date) && today.isBefore(d2date);
    }

    public static String getSimpleFormat(String datetime) {
        DateTime dateTime = new DateTime(datetime);

        String day      = dateTime.getDayOfMonth() + "";
        String month    = dateTime.getMonthOfYear() + "";
        String year     = dateTime.getYear() + "";

        // Parts are joined with dots as they come, with no padding added.
        return day + "." + month + "." + year;
    }
}
