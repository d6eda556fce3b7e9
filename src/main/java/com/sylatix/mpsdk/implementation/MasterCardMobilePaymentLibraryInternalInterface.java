package com.sylatix.mpsdk.implementation;

import android.content.Context;

/**
 * Internal interface of the MasterCard Mobile Payment Library
 * <p>
 * This interface is used internally by the other components of the SDK to access the
 * application context.
 *
 */
interface MasterCardMobilePaymentLibraryInternalInterface {


    /**
     * MasterCardMobilePaymentLibraryImpl returns the Application's getApplicationContext() here.
     */
    Context getApplicationContext();

}
