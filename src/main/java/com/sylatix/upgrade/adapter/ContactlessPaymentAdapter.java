/*
 * Most getters forward the 1.1 byte arrays; the rest convert, wrap or return fixed answers.
 * Alternate data and records are wrapped in their own adapters on each call. The key components go
 * through CardDataEncryptor with the crypto given at construction. CVM model, UMD generation and
 * both track construction data return null, while transit and US AIP masking report true. Nothing
 * is cached, so each call repeats its conversion, wrapping or encryption.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseUpgradeCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.database.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents the 1.1 ContactlessPaymentData as the SDK's ContactlessPaymentData, converting the CDOL1 length and
 * encrypting the ICC key components on the way.
 */
final class ContactlessPaymentAdapter implements ContactlessPaymentData {
    
    final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData delegate;

    /**
     * Used only by getIccPrivateKeyCrtComponents, to encrypt the key components under the local
     * DEK.
     */
    final DatabaseUpgradeCrypto crypto;

    ContactlessPaymentAdapter(com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.ContactlessPaymentData delegate, DatabaseUpgradeCrypto crypto) {
        this.delegate = delegate;
        this.crypto = crypto;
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
    public int getCdol1RelatedDataLength() {
        // The bytes are rendered as hex and parsed in base 16, which gives their big-endian value.
        // If the helper writes two hex digits per byte, bytes 0x00 0x2D become 002D and then 45.
        // Hex text that parseInt rejects, such as an empty string or a value above 7FFFFFFF,
        // throws NumberFormatException.
        return Integer.parseInt(DatabaseUtils.byteArrayToHexString(delegate.getCdol1RelatedDataLength()), 16);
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
    public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
        // Encrypts again on every call. The components are joined in CardDataEncryptor's fixed
        // order, and a GeneralSecurityException there produces a fallback result instead of an
        // exception here.
        return CardDataEncryptor.buildDekData(delegate.getIccPrivateKeyCrtComponents(), crypto);
    }

    @Override
    public byte[] getPinIvCvc3Track2() {
        return delegate.getPinIvCvc3Track2();
    }
    
    @Override
    public boolean isTransitSupported() {
        return true;
    }

    @Override
    public boolean isUsAipMaskingSupported() {
        return true;
    }

    @Override
    public byte[] getCiacDeclineOnPpms() {
        return delegate.getCiacDeclineOnPpms();
    }

    @Override
    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
        final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.AlternateContactlessPaymentData alternateCardData = delegate.getAlternateContactlessPaymentData();
        if (alternateCardData == null) {
            return null;
        }
        return new AlternateContactlessPaymentAdapter(alternateCardData);
    }
    
    @Override
    public List<Records> getRecords() {
        // A null records array throws NullPointerException in the loop. Otherwise the list keeps
        // source order and is a new ArrayList on each call.
        final com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records[] recordData =  delegate.getRecords();
        List<Records> records = new ArrayList<>();
        for (com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.Records recordsI : recordData) {
            records.add(new RecordsAdapter(recordsI));
        }
        return records;
    }

    @Override
    public TrackConstructionData getTrack1ConstructionData() {
        return null;
    }

    @Override
    public TrackConstructionData getTrack2ConstructionData() {
        return null;
    }
}
