package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.McbpInitializer;

/**
 * This is the top level entry object of the SDK
 */
public interface MasterCardMobilePaymentLibrary {

    /**
     * Single entry point that hands out the McbpInitializer.
     */
    McbpInitializer getMcbpInitializer();
}
