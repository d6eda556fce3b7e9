/*
 * Holds five ByteArray values in public fields with no constructor or setters. Each stays null
 * until code outside the class assigns it, and each getter returns whatever is there at the call.
 */
package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * Alternate contactless payment data of a 1.0.x card profile.
 */
public class AlternateContactlessPaymentData {

    public ByteArray aid;
    public ByteArray paymentFci;
    public ByteArray gpoResponse;
    public ByteArray ciacDecline;
    public ByteArray cvrMaskAnd;

    public ByteArray getAid() {
        return aid;
    }

    public ByteArray getPaymentFci() {
        return paymentFci;
    }

    public ByteArray getGpoResponse() {
        return gpoResponse;
    }

    public ByteArray getCiacDecline() {
        return ciacDecline;
    }

    public ByteArray getCvrMaskAnd() {
        return cvrMaskAnd;
    }
}
