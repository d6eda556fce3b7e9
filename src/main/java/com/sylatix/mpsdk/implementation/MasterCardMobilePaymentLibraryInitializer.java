package com.sylatix.mpsdk.implementation;

import android.app.Application;

import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 *
 * Initializer for the MasterCard Mobile Payment SDK
 *
 * The calls can be chained: the android application is provided with forApplication,
 * then initialize creates the library.
 *
 */

public enum MasterCardMobilePaymentLibraryInitializer {
    /**
     * The single enum constant gives one initializer per process. Its application field is shared
     * by every caller.
     */
    INSTANCE;

    // Default logging class instance
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryInitializer.class.getName());

    // Android application context
    private Application mAndroidApplicationContext;

    /**
     * Add current application context
     *
     * @param androidApplicationContext android application context
     */
    public MasterCardMobilePaymentLibraryInitializer forApplication(final Application androidApplicationContext) {
        mLogUtils.beginLog("forApplication");
        // A later call replaces the stored application; initialize uses the latest one. Returning
        // INSTANCE allows chaining.
        this.mAndroidApplicationContext = androidApplicationContext;

        mLogUtils.endLog("forApplication");
        return INSTANCE;
    }



    /**
     * Initialize the MasterCardMobilePaymentLibrary<br/>
     *
     * @throws IllegalArgumentException throws an exception if the current application context has not been provided
     */
    public MasterCardMobilePaymentLibrary initialize() throws IllegalArgumentException {
        mLogUtils.beginLog("initialize");
        if (mAndroidApplicationContext == null) {
            IllegalArgumentException e = new IllegalArgumentException("Missing application context");
            mLogUtils.errorLog(e, "error in initialize");
            throw e;
        }

        mLogUtils.endLog("initialize");
        // Each call builds a new library instance, so repeated calls do not return the same
        // object.
        return new MasterCardMobilePaymentLibraryImpl(mAndroidApplicationContext);
    }
}
