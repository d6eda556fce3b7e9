/*
 * Connects the 1.1 alternate payment data to the SDK interface of the same name by forwarding five
 * byte-array getters. The SDK's getgpoResponse is served by the 1.1 getGpoResponse, the one getter
 * whose name differs between the two sides.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;

/**
 * Pass-through view of the 1.1 AlternateContactlessPaymentData in which no value is changed.
 */
final class AlternateContactlessPaymentAdapter implements AlternateContactlessPaymentData {
    
    /**
     * Fully qualified because the imported SDK type has the same simple name.
     */
    final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData delegate;

    AlternateContactlessPaymentAdapter(com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getAid() {
        return delegate.getAid();
    }       

    @Override
    public byte[] getPaymentFci() {
        return delegate.getPaymentFci();
    }

    @Override
    public byte[] getgpoResponse() {
        return delegate.getGpoResponse();
    }

    @Override
    public byte[] getCiacDecline() {
        return delegate.getCiacDecline();
    }

    @Override
    public byte[] getCvrMaskAnd() {
        return delegate.getCvrMaskAnd();
    }
}
