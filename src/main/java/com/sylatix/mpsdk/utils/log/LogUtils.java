/*
 * Every call fetches the current logger from McbpLoggerInstance, so a logger set later takes
 * effect at once. The component tag and " | " go before each message. Debug, verbose and info all
 * write at the debug level, and warnings and errors at their own levels.
 */
package com.sylatix.mpsdk.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;

/**
 * Tagged logging for one component of the SDK, written to the process-wide logger of
 * {@link McbpLoggerInstance}.
 */
public class LogUtils {

    private final String mTag;

    private LogUtils(String tag) {
        mTag = tag;
    }

    /**
     * @return a logger for the given tag; never null
     */
    public static LogUtils getInstance(String tag) {
        return new LogUtils(tag);
    }

    public void beginLog(String method) {
        McbpLoggerInstance.getInstance().d(mTag + " | begin " + method);
    }

    public void endLog(String method) {
        McbpLoggerInstance.getInstance().d(mTag + " | end " + method);
    }

    public void debugLog(String format, Object... args) {
        McbpLoggerInstance.getInstance().d(mTag + " | " + format(format, args));
    }

    public void verboseLog(String format, Object... args) {
        McbpLoggerInstance.getInstance().d(mTag + " | " + format(format, args));
    }

    public void infoLog(String format, Object... args) {
        McbpLoggerInstance.getInstance().d(mTag + " | " + format(format, args));
    }

    public void warningLog(String format, Object... args) {
        McbpLoggerInstance.getInstance().w(mTag + " | " + format(format, args));
    }

    public void errorLog(String format, Object... args) {
        McbpLoggerInstance.getInstance().e(mTag + " | " + format(format, args));
    }

    public void errorLog(Throwable throwable, String format, Object... args) {
        StringWriter trace = new StringWriter();
        if (throwable != null) {
            // A null throwable leaves the trace empty, so the message ends with a bare newline.
            throwable.printStackTrace(new PrintWriter(trace));
        }
        McbpLoggerInstance.getInstance().e(mTag + " | " + format(format, args) + "\n" + trace);
    }

    /**
     * Format only when arguments are given; arguments without a placeholder are appended.
     */
    private static String format(String format, Object... args) {
        // A null format becomes the text "null" rather than throwing.
        String text = String.valueOf(format);
        // Without arguments the text is returned unformatted, so "100%" prints as is.
        if (args == null || args.length == 0) {
            return text;
        }
        // Text without '%' skips formatting: "id" with 5 gives "id 5".
        if (text.contains("%")) {
            try {
                // Extra arguments are ignored: "a %s" with 1 and 2 gives "a 1". A mismatch such as
                // "%d" with "x" throws, and falls through to give "%d x".
                return String.format(text, args);
            } catch (IllegalFormatException e) {
                // appended below
            }
        }
        StringBuilder builder = new StringBuilder(text);
        for (Object arg : args) {
            builder.append(' ').append(arg);
        }
        return builder.toString();
    }
}
