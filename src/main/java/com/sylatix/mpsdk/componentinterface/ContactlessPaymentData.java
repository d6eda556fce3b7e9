/*
 * Describes the contactless profile of a stored card; its fields match
 * CardContactlessPaymentDataJson, with the CVM model and UMD generation as enums and the key
 * components as LocalDekEncryptedData.
 */
package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;

import java.util.List;

/**
 * The contactless part of a card profile.
 */
public interface ContactlessPaymentData {

    byte[] getAid();

    byte[] getPpseFci();

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    /**
     * An int here, where the engine-side contactless interface returns a one-byte array.
     */
    int getCdol1RelatedDataLength();

    byte[] getIssuerApplicationData();

    CardCvmModel getCvmModel();

    CardUmdConfig getUmdGeneration();

    byte[] getPinIvCvc3Track2();

    boolean isTransitSupported();

    boolean isUsAipMaskingSupported();

    LocalDekEncryptedData getIccPrivateKeyCrtComponents();

    AlternateContactlessPaymentData getAlternateContactlessPaymentData();

    List<Records> getRecords();

    TrackConstructionData getTrack1ConstructionData();

    TrackConstructionData getTrack2ConstructionData();

    byte[] getCiacDecline();

    byte[] getCiacDeclineOnPpms();

    byte[] getCvrMaskAnd();
}
