/*
 * Builds today's local date as a six-character string, two digits each for year since 2000, month
 * and day, and wraps it with ByteArray.of.
 */
package com.sylatix.mpsdk.utils;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.Calendar;

public class DateUtils {
    public static ByteArray getTodayTransactionDate() {
        final Calendar todayCalendar = Calendar.getInstance();

        // Year is counted from 2000, so 2024 gives 24.
        final int year = todayCalendar.get(Calendar.YEAR) - 2000;
        if (year < 0) {
            throw new IllegalArgumentException("Unable to retrieve the current year");
        }
        final int month = todayCalendar.get(Calendar.MONTH) + 1; // Java months are zero indexed
        final int day = todayCalendar.get(Calendar.DAY_OF_MONTH);

        return ByteArray.of(padZero(String.valueOf(year)) + padZero(String.valueOf(month)) + padZero(String.valueOf(day)));
    }

    /**
     * Only one-digit values get a leading zero, so 7 becomes "07".
     */
    private static String padZero(final String value) {
        if (value.length() == 1) {
            return "0" + value;
        }
        return value;
    }
}
