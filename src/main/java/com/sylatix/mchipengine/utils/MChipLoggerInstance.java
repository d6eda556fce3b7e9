/*
 * Process-wide static holder of the engine's logger. setInstance stores the given logger, or the
 * silent NO_LOGGER when given null, so getInstance never returns null and callers need no null
 * check.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.MChipLogger;

/**
 * Holds the logger the engine writes to; without one set, log calls do nothing.
 */
public final class MChipLoggerInstance {

    /**
     * Overrides every logging method with an empty body, so messages and arguments are dropped.
     */
    private static final MChipLogger NO_LOGGER = new MChipLogger() {
        @Override
        public void v(String message, Object... args) {
        }

        @Override
        public void d(String messageFormat, Object... args) {
        }

        @Override
        public void i(String messageFormat, Object... args) {
        }

        @Override
        public void w(String messageFormat, Object... args) {
        }

        @Override
        public void e(String messageFormat, Object... args) {
        }

        @Override
        public void e(Throwable throwable, String message, Object... args) {
        }
    };

    private static MChipLogger sLogger = NO_LOGGER;

    private MChipLoggerInstance() {
    }

    public static void setInstance(MChipLogger logger) {
        sLogger = logger != null ? logger : NO_LOGGER;
    }

    public static MChipLogger getInstance() {
        return sLogger;
    }
}
