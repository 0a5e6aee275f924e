package com.ixratec.client.api;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the service payloads.
 */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    /**
     * The calendar year of the date in the device's time zone.
     */
    public static int getYear(Date date) {
        // Uses the device's zone, so 1 Jan 02:00 GMT counts as the previous year at GMT-5.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
