package com.sylatix.mchipengine;

/**
 * Callers pass printf-style %s formats with arguments, as in e("Error Reason Code: %s", code).
 */
public interface MChipLogger {

    void v(String message, Object... args); // Log with level VERBOSE
    void d(String messageFormat, Object... args); // Log with level DEBUG
    void i(String messageFormat, Object... args); // Log with level INFO
    void w(String messageFormat, Object... args); // Log with level WARN
    void e(String messageFormat, Object... args); // Log with level ERROR
    void e(Throwable throwable, String message, Object... args); // Log with level ERROR

}
