package com.sylatix.mpsdk.implementation;

import android.app.Application;

import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * FactoryHolder for SDK initializer.
 *
 */
public enum MasterCardMobilePaymentLibraryInitializer {
    /**
     * Enum singleton, so the stored context is shared by every caller.
     */
    INSTANCE;

    private Application mAndroidApplicationContext;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryInitializer.class.getName());
    /**
     * Staring point: pass on the android context
     *
     * @param androidApplicationContext
     * @return an initializer object
     */
    public final MasterCardMobilePaymentLibraryInitializer forApplication(
            final Application androidApplicationContext) {

        // A later call replaces the context for everyone; null is accepted here and only rejected
        // by initialize.
        mAndroidApplicationContext = androidApplicationContext;
        return INSTANCE;

    }

    /**
     * @return an object of the MasterCardMobilePaymentLibrary interface
     * @throws IllegalArgumentException if androidApplicationContext is null
     */
    public final MasterCardMobilePaymentLibrary initialize() throws IllegalArgumentException {

        if (mAndroidApplicationContext == null) {
            throw new IllegalArgumentException("Missing application context");
        }
        // Each call builds a new library instance around the stored context.
        return new MobilePaymentLibraryImpl(mAndroidApplicationContext);
    }
}
