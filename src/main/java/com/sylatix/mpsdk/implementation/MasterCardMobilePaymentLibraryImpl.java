package com.sylatix.mpsdk.implementation;

import android.app.Application;
import android.content.Context;

import com.sylatix.mpsdk.interfaces.MasterCardMobilePaymentLibrary;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Implementation class for the MasterCardMobilePaymentLibrary interface
 *
 */

class MasterCardMobilePaymentLibraryImpl
        implements MasterCardMobilePaymentLibraryInternalInterface, MasterCardMobilePaymentLibrary {

    // current android application context
    private Application mAndroidApplicationContext;

    // Default logging class instance
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryImpl.class.getName());

    /**
     * Creates the library bound to the given android application
     *
     * @param androidApplicationContext Application
     */
    public MasterCardMobilePaymentLibraryImpl(final Application androidApplicationContext) {
        mLogUtils.beginLog("MasterCardMobilePaymentLibraryImpl");

        // The application is stored as given, without a check. The initializer rejects null before
        // calling this constructor.
        this.mAndroidApplicationContext = androidApplicationContext;
        mLogUtils.endLog("MasterCardMobilePaymentLibraryImpl");
    }


    /*

     Private interface for internal use within the components of the SDK
      */

    /**
     * Returns the android application context bound to the instance of the MasterCard Mobile Payment
     * Library
     */
    @Override
    public Context getApplicationContext() {
        mLogUtils.beginLog("getApplicationContext");
        mLogUtils.endLog("getApplicationContext");
        // Returns the application's own getApplicationContext(), not the stored Application object
        // itself.
        return mAndroidApplicationContext.getApplicationContext();
    }




    /*

    MasterCardMobilePaymentLibrary interface methods implementation
     */

    /**
     * Returns an initializer interface that can be used to initialize the MasterCard Mobile
     * Payment Library
     *
     * @return McbpInitializer initializer interface
     */
    @Override
    public McbpInitializer getMcbpInitializer() {
        mLogUtils.beginLog("getMcbpInitializer");

        mLogUtils.endLog("getMcbpInitializer");

        // A new initializer bound to this library is created on each call, so no initializer
        // instance is shared.
        return new McbpInitializerImpl(this);

    }




}
