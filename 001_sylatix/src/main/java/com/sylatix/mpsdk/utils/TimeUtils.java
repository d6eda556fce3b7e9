package com.sylatix.mpsdk.utils;

import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * This list is limited to the date/time format seen in the JSON framework
     */

    // J-1 format
    private static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    // J-2 format
    private static final String DATE_TIME_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // J-2 format with the millisecond
    private static final String DATE_TIME_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // Supported format
    private static final String[] DATE_TIME_FORMATS = new String[]{
            DATE_TIME_FORMAT_1,
            DATE_TIME_FORMAT_2,
            DATE_TIME_FORMAT_3
    };
    /**
     * Output always uses the first pattern, with milliseconds and a numeric offset.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT_1);
    private static LogUtils sLogUtils = LogUtils.getInstance("MPSDK-UTILS | " + TimeUtils.class.getName());

    /**
     * @param timeStamp Date/time in String
     * @return True if the current time is not after the date in timestamp
     */
    public static boolean isBefore(final String timeStamp) {
        // Stays false for null, empty or unparseable input, so bad input never reads as before.
        boolean result = false;

        if (timeStamp == null || timeStamp.length() == 0) {
            return false;
        }

        try {
            // parse date
            final java.util.Date toDate = parseDate(timeStamp);

            //current time
            final java.util.Date currentDate = new java.util.Date(System.currentTimeMillis());

            // An equal instant also counts as before.
            if (currentDate.compareTo(toDate) <= 0) {
                result = true;
            }
        } catch (ParseException pe) {
            // Assume that timestamp is in the wrong format.
            McbpLoggerInstance.getInstance();
        }

        return result;
    }

    /**
     * Returns null for a null date.
     */
    public static String getFormattedDate(final java.util.Date date) {
        String result = null;
        if (date != null) {
            result = DEFAULT_DATE_FORMAT.format(date);
        }
        return result;
    }

    public static java.util.Date parseDate(final String dateString) throws ParseException {
        java.util.Date date = null;

        // One instance is reused, and each applyPattern replaces the previous pattern.
        final SimpleDateFormat format = new SimpleDateFormat();

        // UTC is used when the string carries no time zone
        format.setTimeZone(TimeZone.getTimeZone("etc/UTC"));

        ParseException parseException = null;

        // The first pattern that parses wins, so order matters. A string without milliseconds
        // fails the first and third patterns and is read by the second, in UTC.
        for (final String formatString : DATE_TIME_FORMATS) {
            format.applyPattern(formatString);
            try {
                date = format.parse(dateString);
                return date;
            } catch (ParseException pe) {
                // in case we don't succeed at parsing a date
                parseException = pe;
            }
        }

        // Got exception after trying all formats
        throw parseException;
    }

}
