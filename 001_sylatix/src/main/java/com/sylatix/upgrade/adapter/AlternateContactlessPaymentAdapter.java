package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.upgrade.profile.data.card.model.AlternateCardData;

/**
 * Pass-through view of AlternateCardData in which no value is changed.
 */
final class AlternateContactlessPaymentAdapter implements AlternateContactlessPaymentData {
    
    final AlternateCardData delegate;

    AlternateContactlessPaymentAdapter(AlternateCardData delegate) {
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

    /**
     * The lower-case getgpoResponse spelling is required by the interface it overrides. It reads
     * getGpoResponse.
     */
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
