/*
 * Adapts a version 2 digitized card profile JSON into the component interface views DigitizedCard,
 * WalletData, ContactlessPaymentData, TrackConstructionData and DsrpData. These views are
 * anonymous classes that read the JSON fields on demand. buildDigitizedCard is the only public
 * entry point. Its getters call the private builders, which return null for absent sections and
 * build a new nested object on every call. The captured ICC KEK, DEK and crypto engine are only
 * used when the ICC private key components are requested. Records and alternate contactless data
 * are built by DomainProfileBuilder rather than by this class.
 */
package com.sylatix.mpsdk.remotemanagement.json.profile.v2;

import com.sylatix.mpsdk.card.profile.sdk.CardDsrpDataJson;
import com.sylatix.mpsdk.card.profile.sdk.CardTrackConstructionDataJson;
import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json;
import com.sylatix.mpsdk.card.profile.v2.DigitizedCardProfileV2Json;
import com.sylatix.mpsdk.componentinterface.AlternateContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUcafVersion;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.componentinterface.TrackConstructionData;
import com.sylatix.mpsdk.componentinterface.WalletData;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.remotemanagement.json.profile.DomainProfileBuilder;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.List;

/**
 * Domain profile Builder V2.
 * This class is responsible for creating the interface entities for the Component Interface classes
 * from a version 2 profile, which carries its CVM model, UMD generation, UCAF version, card types
 * and track construction data itself.
 */
public class DomainProfileBuilderV2 {

    /**
     * Builds a digitized card based on the card profile. The getters read the profile when called.
     * @param cardProfile card profile json
     * @param dekEncryptedIccKek the card's ICC KEK, with which its ICC key is exchanged
     * @param encryptedDekKey the DEK that the ICC key is exchanged for
     * @param cryptoEngine the crypto engine that exchanges the ICC key
     * @return digitized card object built from the profile.
     */
    public static DigitizedCard buildDigitizedCard(final DigitizedCardProfileV2Json cardProfile,
            final DekEncryptedData dekEncryptedIccKek,
            final RMKekEncryptedData encryptedDekKey, final RemoteManagementCrypto cryptoEngine) {
        // The anonymous card only captures the four parameters; nothing is converted or decrypted
        // yet. A malformed or incomplete profile therefore fails only when the affected getter is
        // called, not in buildDigitizedCard.
        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                // The version comes from the profile object itself; this builder does not fix it
                // to V2.
                return cardProfile.getProfileVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                // Whatever the field's type, ByteArray.of never returns the profile's own array. A
                // byte[] field is cloned, and null becomes empty. A String field is decoded from
                // hex into a new array, and null stays null. A caller may therefore wipe the
                // result without changing the profile.
                return ByteArray.of(cardProfile.digitizedCardId).getBytes();
            }

            @Override
            public byte[] getCardCountryCode() {
                return ByteArray.of(cardProfile.cardCountryCode).getBytes();
            }

            @Override
            public byte[] getPan() {
                return ByteArray.of(cardProfile.pan).getBytes();
            }

            @Override
            public boolean isTransactionIdRequired() {
                return cardProfile.isTransactionIdRequired;
            }

            // Returns a new WalletData on every call; its getters still read cardProfile directly
            // each time.
            @Override
            public WalletData getWalletData() {
                return new WalletData() {
                    @Override
                    public CardholderValidator getCardholderValidator() {
                        // walletRelatedData is dereferenced without a null check, unlike the
                        // contactless and DSRP sections. The three wallet getters therefore need
                        // that section present in the profile.
                        return CardholderValidator.valueOf(cardProfile.walletRelatedData.cardholderValidator);
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        return cardProfile.walletRelatedData.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return cardProfile.walletRelatedData.dualTapResetTimeout;
                    }

                    @Override
                    public CardAccountType getAccountType() {
                        // The account and product types come from top-level profile fields, not
                        // from walletRelatedData, so these two getters do not depend on that
                        // section.
                        return CardAccountType.valueOf(cardProfile.accountType);
                    }

                    @Override
                    public CardProductType getProductType() {
                        return CardProductType.valueOf(cardProfile.productType);
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // Rebuilds the contactless view on each call and passes along the captured key
                // material. The result is null when the profile has no contactless section.
                return buildContactlessPaymentData(cardProfile.contactlessPaymentData, dekEncryptedIccKek, encryptedDekKey,
                        cryptoEngine);
            }

            @Override
            public DsrpData getDsrpData() {
                return buildDsrpData(cardProfile.dsrpData);
            }
        };
    }

    /**
     * Builds the contactless payment data; an absent JSON section gives null.
     * @param contactlessPaymentData contactless payment data json
     * @return contactless payment data
     */
    private static ContactlessPaymentData buildContactlessPaymentData(
            final ContactlessPaymentDataV2Json contactlessPaymentData, final DekEncryptedData dekEncryptedIccKek,
            final RMKekEncryptedData encryptedDekKey, final RemoteManagementCrypto cryptoEngine) {

        // An absent section yields null rather than a view, so callers must check
        // getContactlessPaymentData for null before reading any contactless field.
        if (contactlessPaymentData == null) {
            return null;
        }

        return new ContactlessPaymentData() {
            @Override
            public byte[] getAid() {
                return ByteArray.of(contactlessPaymentData.aid).getBytes();
            }

            @Override
            public byte[] getPpseFci() {
                return ByteArray.of(contactlessPaymentData.ppseFci).getBytes();
            }

            @Override
            public byte[] getPaymentFci() {
                return ByteArray.of(contactlessPaymentData.paymentFci).getBytes();
            }

            @Override
            public byte[] getGpoResponse() {
                return ByteArray.of(contactlessPaymentData.gpoResponse).getBytes();
            }

            @Override
            public int getCdol1RelatedDataLength() {
                return contactlessPaymentData.cdol1RelatedDataLength;
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(contactlessPaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                // In V2 the CVM model and UMD generation are read from this section's own fields.
                // Each type's valueOf converts them at call time, so any conversion error surfaces
                // here.
                return CardCvmModel.valueOf(contactlessPaymentData.cvmModel);
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return CardUmdConfig.valueOf(contactlessPaymentData.umdGeneration);
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return ByteArray.of(contactlessPaymentData.pinIvCvc3Track2).getBytes();
            }

            @Override
            public boolean isTransitSupported() {
                return contactlessPaymentData.isTransitSupported;
            }

            @Override
            public boolean isUsAipMaskingSupported() {
                return contactlessPaymentData.isUsAipMaskingSupported;
            }

            @Override
            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                // Every call hands the CRT components and the captured ICC KEK, DEK and crypto
                // engine to buildIccComponents again; nothing is cached between calls. A caller
                // needing one stable result should keep the returned object.
                return DomainProfileBuilder.buildIccComponents(contactlessPaymentData.iccPrivateKeyCrtComponents,
                        dekEncryptedIccKek, encryptedDekKey, cryptoEngine);
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                // Alternate contactless data and the records list are built by
                // DomainProfileBuilder's helpers, each from its own JSON section, on every call.
                return DomainProfileBuilder.buildAlternateContactlessPaymentData(
                        contactlessPaymentData.alternateContactlessPaymentData);
            }

            @Override
            public List<Records> getRecords() {
                return DomainProfileBuilder.buildRecords(contactlessPaymentData.records);
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                // Both track getters share buildTrackConstructionData and differ only in the JSON
                // section they pass. Each can be null independently of the other.
                return buildTrackConstructionData(contactlessPaymentData.track1ConstructionData);
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                return buildTrackConstructionData(contactlessPaymentData.track2ConstructionData);
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(contactlessPaymentData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCiacDeclineOnPpms() {
                return ByteArray.of(contactlessPaymentData.ciacDeclineOnPpms).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(contactlessPaymentData.cvrMaskAnd).getBytes();
            }
        };
    }

    /**
     * Builds the data of one track; an absent JSON section gives null.
     */
    private static TrackConstructionData buildTrackConstructionData(
            final CardTrackConstructionDataJson trackConstructionData) {

        // A missing track section gives null, so a profile may define track 1 data, track 2 data,
        // both or neither.
        if (trackConstructionData == null) {
            return null;
        }

        return new TrackConstructionData() {
            @Override
            public byte[] getPCvc3() {
                return ByteArray.of(trackConstructionData.pCvc3).getBytes();
            }

            @Override
            public byte[] getPUnAtc() {
                return ByteArray.of(trackConstructionData.pUnAtc).getBytes();
            }

            @Override
            public byte[] getNAtc() {
                return ByteArray.of(trackConstructionData.nAtc).getBytes();
            }

            @Override
            public byte[] getTrackData() {
                return ByteArray.of(trackConstructionData.trackData).getBytes();
            }
        };
    }

    /**
     * Builds the dsrp data; an absent JSON section gives null.
     * @param dsrpData remote payment data json
     * @return dsrp data
     */
    private static DsrpData buildDsrpData(final CardDsrpDataJson dsrpData) {

        // No DSRP section gives a null getDsrpData, so callers must check for null before reading
        // remote payment fields.
        if (dsrpData == null) {
            return null;
        }

        // Unlike the contactless view, the DSRP view carries a UCAF version and a PAR, and it has
        // no ICC key, records or track data.
        return new DsrpData() {
            @Override
            public byte[] getAip() {
                return ByteArray.of(dsrpData.aip).getBytes();
            }

            @Override
            public byte[] getExpiryDate() {
                return ByteArray.of(dsrpData.expiryDate).getBytes();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return ByteArray.of(dsrpData.panSequenceNumber).getBytes();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return ByteArray.of(dsrpData.track2EquivalentData).getBytes();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(dsrpData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                return CardCvmModel.valueOf(dsrpData.cvmModel);
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return CardUmdConfig.valueOf(dsrpData.umdGeneration);
            }

            @Override
            public CardUcafVersion getUcafVersion() {
                // The UCAF version is converted from the JSON on each call, so any conversion
                // error appears here rather than when the card is built.
                return CardUcafVersion.valueOf(dsrpData.ucafVersion);
            }

            @Override
            public byte[] getPar() {
                return ByteArray.of(dsrpData.par).getBytes();
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(dsrpData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(dsrpData.cvrMaskAnd).getBytes();
            }
        };
    }
}
