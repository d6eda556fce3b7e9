package com.sylatix.mpsdk.componentinterface;

/**
 * The alternate application of the contactless part of a card profile.
 */
public interface AlternateContactlessPaymentData {

    byte[] getAid();

    byte[] getPaymentFci();

    byte[] getgpoResponse();

    byte[] getCiacDecline();

    byte[] getCvrMaskAnd();
}
