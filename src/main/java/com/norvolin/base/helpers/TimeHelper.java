package com.norvolin.base.helpers;

import org.a.a.b_2;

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
        b_2 today  = new b_2();
        b_2 d1date = new b_2(d1st_date);
        b_2 d2date = new b_2(d2nd_date);
        return today.c(d1date) && today.a(d2date);
    }

    public static String getSimpleFormat(String datetime) {
        b_2 dateTime = new b_2(datetime);

        String day      = dateTime.i() + "";
        String month    = dateTime.h() + "";
        String year     = dateTime.f() + "";

        // Parts are joined with dots as they come, with no padding added.
        return day + "." + month + "." + year;
    }
}
