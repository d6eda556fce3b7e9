/*
 * Exposes the primary AID's contactless profile as raw byte arrays plus enum settings, and reaches
 * the alternate AID's data through a nested interface that repeats the FCI, GPO response, AID, CVR
 * mask and decline fields.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;

import java.util.List;

/**
 * Contactless (EMV and magstripe mode) profile data of the card's primary AID.
 */
public interface ContactlessPaymentData {

    byte[] getPaymentFci();

    byte[] getPpseFci();

    byte[] getGpoResponse();

    byte[] getAid();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    byte[] getDeclineConditionsOnPpms();

    AlternateContactlessPaymentData getAlternateContactlessPaymentData();

    byte[] getIssuerApplicationData();

    byte[] getPinIvCvc3Track2();

    /**
     * Each entry carries its SFI, record number and whole record template, as Record defines them.
     */
    List<Record> getRecords();

    /** One byte. */
    byte[] getCdol1RelatedDataLength();

    TrackConstructionData getTrack1ConstructionData();

    TrackConstructionData getTrack2ConstructionData();

    UmdGeneration getHostUmdConfig();

    CvmModel getCdCvmModel();

    boolean isTransitSupported();

    boolean isUsAipMaskSupported();

    /**
     * Magstripe, primary AID M/Chip and alternate AID M/Chip data each have their own validity
     * flag, so each part can be checked on its own.
     */
    boolean isMagstripeDataValid();

    boolean isPrimaryAidMchipDataValid();

    boolean isAlternateAidMchipDataValid();
}
