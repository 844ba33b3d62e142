/*
 * Stand-in for caldroid's calendar helper (the app's fork, called by shortened names): converts
 * between java.util.Date and date4j's DateTime, in the default time zone.
 */
package com.roomorama.caldroid;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class d {
    public static DateTime a(Date date) {
        // zero time fields, as the month grid's days have: date4j finds dates equal only field by field
        DateTime day = DateTime.forInstant(date.getTime(), TimeZone.getDefault());
        return new DateTime(day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0, 0);
    }

    public static Date a(DateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());
        return calendar.getTime();
    }
}
