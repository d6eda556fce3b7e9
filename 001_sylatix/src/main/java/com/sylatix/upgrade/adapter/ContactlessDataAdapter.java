/*
 * Wraps a ContactlessData and forwards its byte-array values unchanged, while wrapping the nested
 * ICC key material, the optional alternate data and each record in their own adapters. Only the
 * alternate data is checked for null: key material is wrapped even when null, and records require
 * a non-null array.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.profile.data.card.model.AlternateCardData;
import com.sylatix.upgrade.profile.data.card.model.ContactlessData;
import com.sylatix.upgrade.profile.data.card.model.IccKeyMaterial;
import com.sylatix.upgrade.profile.data.card.model.RecordData;

final class ContactlessDataAdapter implements ContactlessData {

    final ContactlessData delegate;


    ContactlessDataAdapter(ContactlessData delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] getAid() {
        return delegate.getAid();
    }

    @Override
    public byte[] getPpseFci() {
        return delegate.getPpseFci();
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
    public byte[] getCdol1RelatedDataLength() {
        return delegate.getCdol1RelatedDataLength();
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
    public IccKeyMaterial getIccPrivateKeyCrtComponents() {
        // No null check, so missing key material still yields an IccKeyMaterialAdapter whose
        // getters would throw NullPointerException.
        IccKeyMaterial delegate = this.delegate.getIccPrivateKeyCrtComponents();

        return new IccKeyMaterialAdapter(delegate);
    }

    @Override
    public byte[] getPinIvCvc3Track2() {
        return delegate.getPinIvCvc3Track2();
    }

    @Override
    public byte[] getCiacDeclineOnPpms() {
        return delegate.getCiacDeclineOnPpms();
    }

    @Override
    public AlternateCardData getAlternateCardData() {
        AlternateCardData delegate = this.delegate.getAlternateCardData();
        // Absent alternate data stays null instead of being wrapped.
        if (delegate == null) {
            return null;
        }

        return new AlternateCardDataAdapter(delegate);
    }

    @Override
    public RecordData[] getRecords() {
        // A null records array throws NullPointerException at input.length; an empty array gives
        // an empty result.
        RecordData[] input = delegate.getRecords();
        RecordData[] output = new RecordData[input.length];

        int i = 0;
        // The loop keeps input order, so output[i] wraps input[i]; for example, three records give
        // three adapters at indexes 0 to 2.
        for (RecordData delegate : input) {
            output[i] = new RecordDataAdapter(delegate);
            i++;
        }

        return output;
    }
}
