package com.sylatix.mpsdk.utils.log;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

/**
 * Holds the process-wide logger of the SDK. Until the wallet application sets one, messages go to
 * the Android log.
 */
public final class McbpLoggerInstance {

    private static final String TAG = "MCBP";

    private static final McbpLogger ANDROID_LOGGER = new McbpLogger() {
        @Override
        public void d(String message) {
            Log.d(TAG, String.valueOf(message));
        }

        @Override
        public void w(String message) {
            Log.w(TAG, String.valueOf(message));
        }

        @Override
        public void e(String message) {
            Log.e(TAG, String.valueOf(message));
        }
    };

    private static volatile McbpLogger sInstance = ANDROID_LOGGER;

    private McbpLoggerInstance() {
    }

    public static McbpLogger getInstance() {
        return sInstance;
    }

    /**
     * Set the process-wide logger; null restores the Android log.
     */
    public static void setInstance(McbpLogger logger) {
        sInstance = logger == null ? ANDROID_LOGGER : logger;
    }
}
