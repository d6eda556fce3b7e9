/*
 * Two getters map to differently named 1.1 methods: track 2 equivalent data comes from
 * getTrack2Equivalent, and the expiry date comes from the application expiry date. The other byte
 * values pass through. CVM model, UMD generation and PAR return null, and the UCAF version is
 * fixed at V0.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUcafVersion;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.RemotePaymentData;

/**
 * Exposes the 1.1 RemotePaymentData as the SDK's DsrpData. The PAN from the source is not carried
 * over.
 */
final class DsrpDataAdapter implements DsrpData {

    /**
     * Only read, never replaced; EnvelopeDigitizedCard creates this adapter only when the remote
     * payment data is non-null.
     */
    final RemotePaymentData delegate;

    DsrpDataAdapter(RemotePaymentData delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getPanSequenceNumber() {
        return delegate.getPanSequenceNumber();
    }

    @Override
    public byte[] getTrack2EquivalentData() {
        return delegate.getTrack2Equivalent();
    }

    @Override
    public byte[] getAip() {
        return delegate.getAip();
    }

    @Override
    public byte[] getExpiryDate() {
        return delegate.getApplicationExpiryDate();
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
    public CardCvmModel getCvmModel() {
        return null;
    }

    @Override
    public CardUmdConfig getUmdGeneration() {
        return null;
    }

    @Override
    public CardUcafVersion getUcafVersion() {
        // A constant not read from the source, so every upgraded card reports V0.
        return CardUcafVersion.V0;
    }
    
    @Override
    public byte[] getPar() {
        return null;
    }
}
