/*
 * Wraps an AlternateCardData and forwards each of its five byte-array getters to the wrapped
 * instance, so callers read the same values through a separate object.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.AlternateCardData;

final class AlternateCardDataAdapter implements AlternateCardData {

    /**
     * Not checked for null, so a null delegate makes every getter throw NullPointerException.
     */
    final AlternateCardData delegate;


    AlternateCardDataAdapter(AlternateCardData delegate) {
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
    public byte[] getGpoResponse() {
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
