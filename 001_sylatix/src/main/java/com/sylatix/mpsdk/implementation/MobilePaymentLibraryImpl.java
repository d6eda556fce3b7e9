package com.sylatix.mpsdk.implementation;

import android.app.Application;
import android.content.Context;

import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Mobile Payment library main class. It is used as the main entry point into the
 * SDK.
 */
class MobilePaymentLibraryImpl implements MasterCardMobilePaymentLibrary, ContextProvider {

    private LogUtils logger = LogUtils.getInstance("SDK | " + MobilePaymentLibraryImpl.class.getName());
    private Application application;

    /**
     * constructor for the SDK
     *
     * @param application the Android application object
     */
    public MobilePaymentLibraryImpl(Application application) {
        this.application = application;
    }

    @Override
    public final Context getContext() {
        // Returns the application-wide context, not the Application object.
        return this.application.getApplicationContext();
    }

    @Override
    public McbpInitializer getMcbpInitializer() {
        // Each call creates a new initializer, bound to this library as its context provider.
        return new McbpInitializerImpl(this);
    }


}
