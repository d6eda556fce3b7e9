package com.sylatix.mpsdk.utils;

import com.sylatix.mpsdk.utils.log.LogUtils;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilities related to time.
 */
public class TimeUtils {

    /**
     * Date formatter 1.
     */
    private static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    /**
     * Date formatter 2.
     */
    private static final String DATE_TIME_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Date formatter 3.
     */
    private static final String DATE_TIME_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Array of date formatters.
     */
    private static final String[] DATE_TIME_FORMATS = new String[]{DATE_TIME_FORMAT_1,
            DATE_TIME_FORMAT_2, DATE_TIME_FORMAT_3};

    /**
     * Default date format used.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT_1, Locale.ENGLISH);

    private static LogUtils sLogUtils = LogUtils.getInstance("MPSDK-UTILS | " + TimeUtils.class.getName());

    /**
     * Given a String timestamp, this method checks if it is not earlier than "now".
     *
     * @param timeStamp : Timestamp to check; null or empty yields false.
     * @return True or False based on timestamp check.
     */
    public static boolean isBefore(String timeStamp) {
        // Returns true while the timestamp has not yet passed. It returns false for null, empty or
        // unparseable input.
        sLogUtils.beginLog("isBefore");
        sLogUtils.debugLog("timestamp= " + timeStamp);

        if (timeStamp != null && timeStamp.length() != 0) {

            try {
                java.util.Date date = parseDate(timeStamp);
                java.util.Date now = new java.util.Date(System.currentTimeMillis());
                int compareResult = now.compareTo(date);
                // An instant equal to now still counts as not passed.
                if (compareResult <= 0) {
                    sLogUtils.debugLog("returning true");
                    sLogUtils.endLog("isBefore");
                    return true;
                }
            } catch (ParseException excp) {
                // A timestamp that cannot be parsed is treated as already passed.
                sLogUtils.errorLog("error in parsing timestamp ", excp.getMessage());
                McbpLoggerInstance.getInstance().d(excp.getMessage());
            }

            sLogUtils.debugLog("returning false");
            sLogUtils.endLog("isBefore");
            return false;

        } else {
            sLogUtils.debugLog("returning false");
            sLogUtils.endLog("isBefore");
            return false;
        }
    }

    /**
     * Returns the formatted date.
     *
     * @param date : Instance of {@link java.util.Date}.
     * @return Formatted date.
     */
    public static synchronized String getFormattedDate(final java.util.Date date) {
        if (date == null) {
            return null;
        }

        final String formattedDate = DEFAULT_DATE_FORMAT.format(date);

        return formattedDate;
    }

    /**
     * Parses the String date into {@link java.util.Date}.
     *
     * @param timestamp : String date to be parsed.
     * @return Date parsed.
     * @throws ParseException Exception thrown by previous parsing method.
     */
    public static java.util.Date parseDate(String timestamp) throws ParseException {
        sLogUtils.beginLog("parseDate");
        sLogUtils.debugLog("timestamp= " + timestamp);

        java.util.Date parsedDate;
        ParseException parseException = null;
        // A new formatter is made on every call, so this method needs no lock. UTC applies to
        // formats 2 and 3, whose trailing 'Z' is literal and carries no offset.
        SimpleDateFormat df = new SimpleDateFormat();
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Patterns are tried in order and the first to parse wins. If all fail, the exception from
        // the last pattern is thrown.
        for (String pattern : DATE_TIME_FORMATS) {

            df.applyPattern(pattern);

            try {
                parsedDate = df.parse(timestamp);
                sLogUtils.debugLog("using date format " + pattern);
                sLogUtils.debugLog("parsedDate= " + parsedDate);
                sLogUtils.endLog("parseDate");
                return parsedDate;
            } catch (ParseException toPropagate) {
                parseException = toPropagate;
            }
        }

        sLogUtils.endLog("parseDate");
        throw parseException;
    }
}
