/*
 * Wraps a DsrpCardData and forwards its eight byte-array getters for card identifier, PAN sequence
 * number, expiry, AIP, CIAC decline, CVR mask, issuer application data and track 2 equivalent
 * data, changing no value.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.DsrpCardData;

final class DsrpCardDataAdapter implements DsrpCardData {

    /**
     * Set once in the constructor and never checked for null, so a null delegate fails on the
     * first getter call.
     */
    final DsrpCardData delegate;


    DsrpCardDataAdapter(DsrpCardData delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getCardIdentifier() {
        return delegate.getCardIdentifier();
    }

    @Override
    public byte[] getPanSequenceNumber() {
        return delegate.getPanSequenceNumber();
    }

    @Override
    public byte[] getExpiryDate() {
        return delegate.getExpiryDate();
    }

    @Override
    public byte[] getAip() {
        return delegate.getAip();
    }

    @Override
    public byte[] getCiacDecline() {
        return delegate.getCiacDecline();
    }

    @Override
    public byte[] getCvrMaskAnd() {
        return delegate.getCvrMaskAnd();
    }

    @Override
    public byte[] getIssuerApplicationData() {
        return delegate.getIssuerApplicationData();
    }

    @Override
    public byte[] getTrack2EquivalentData() {
        return delegate.getTrack2EquivalentData();
    }
}
