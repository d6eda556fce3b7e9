package com.sylatix.mpsdk.interfaces;

/**
 * This is the top level entry object of the SDK
 */
public interface MasterCardMobilePaymentLibrary {

    /**
     * Single entry point that hands out the McbpInitializer.
     */
    McbpInitializer getMcbpInitializer();
}
