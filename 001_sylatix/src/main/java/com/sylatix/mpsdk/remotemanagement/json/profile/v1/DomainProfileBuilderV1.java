package com.sylatix.mpsdk.remotemanagement.json.profile.v1;

import com.sylatix.mpsdk.card.profile.v1.ContactlessPaymentDataV1Json;
import com.sylatix.mpsdk.card.profile.v1.DigitizedCardProfileV1Json;
import com.sylatix.mpsdk.card.profile.v1.RemotePaymentDataV1Json;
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
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.util.List;

/**
 * Called by {@link DomainProfileBuilder} for V1 profiles, it translates Json DigitizedCard
 * objects into their Component Interface counterpart.
 */
public class DomainProfileBuilderV1 {

    /**
     * Method that builds the high level DigitizedCard object Internally it will build all other
     * child objects of a digitized card, like the ContactlessPaymentData, WalletData, etc
     *
     * @param digitizedCardProfile The DigitizedCardProfileV1Json to build.
     * @param dekEncryptedIccKek   The card's DEK KEK-encrypted ICC KEK key.
     * @param encryptedDekKey      The encrypted DEK key bytes, encrypted using the RMK-KEK.
     * @param cryptoEngine         the crypto engine
     *
     * @return The implementation of the DigitizedCard interface from the component-interface.
     */
    public static DigitizedCard buildDigitizedCard(
            final DigitizedCardProfileV1Json digitizedCardProfile,
            final DekEncryptedData dekEncryptedIccKek, final RMKekEncryptedData encryptedDekKey,
            final RemoteManagementCrypto cryptoEngine) {

        // Every getter reads the profile at call time. Nested objects such as wallet, contactless
        // and DSRP data are rebuilt on each call, so they are new instances each time.
        return new DigitizedCard() {

            @Override
            public ProfileVersion getVersion() {
                return digitizedCardProfile.getProfileVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                return ByteArray.of(digitizedCardProfile.digitizedCardId).getBytes();
            }

            @Override
            public byte[] getCardCountryCode() {
                // Requires mppLiteModule and its cardRiskManagementData to be present; otherwise
                // NullPointerException.
                return ByteArray.of(digitizedCardProfile.mppLiteModule.cardRiskManagementData
                        .crmCountryCode).getBytes();
            }

            @Override
            public byte[] getPan() {
                // V1 profiles carry no separate PAN field, so it is derived from the digitized
                // card id on each call.
                return getPanFromDigitizedCardId(digitizedCardProfile.digitizedCardId);
            }

            @Override
            public boolean isTransactionIdRequired() {
                // Fixed for V1 profiles; nothing in the profile can turn it off.
                return true;
            }

            @Override
            public WalletData getWalletData() {
                // V1 profiles hold no account or product type, so fixed values are reported. Only
                // the two timeouts come from businessLogicModule, which must be non-null.
                return new WalletData() {
                    @Override
                    public CardAccountType getAccountType() {
                        return CardAccountType.UNKNOWN;
                    }

                    @Override
                    public CardProductType getProductType() {
                        return CardProductType.UNKNOWN;
                    }

                    @Override
                    public CardholderValidator getCardholderValidator() {
                        return CardholderValidator.MOBILE_PIN;
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        return digitizedCardProfile.businessLogicModule.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return digitizedCardProfile.businessLogicModule.dualTapResetTimeout;
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                return buildContactlessPaymentData(
                        digitizedCardProfile.mppLiteModule.contactlessPaymentData,
                        dekEncryptedIccKek, encryptedDekKey, cryptoEngine);
            }

            @Override
            public DsrpData getDsrpData() {
                return buildDsrpData(digitizedCardProfile.mppLiteModule.remotePaymentData);
            }

        };
    }

    /**
     * Utility method to extract the PAN based on the DID.
     *
     * @param digitizedCardId the DID
     *
     * @return the PAN as bytes
     */
    private static byte[] getPanFromDigitizedCardId(String digitizedCardId) {
        // the first 19 characters hold the PAN, padded with F digits
        String pan = digitizedCardId.substring(0, 19);

        // here trim all 0xF digits
        pan = pan.replaceAll("F", "");

        // pad to an even number of digits so it converts to whole bytes
        String paddedPan = pan.length() % 2 == 0 ? pan : pan + "F";
        // Example: id starting "541234567890123FFFF" gives 15 digits after removing F, padded to
        // "541234567890123F", which is 8 bytes. An id shorter than 19 characters throws
        // StringIndexOutOfBoundsException. Every uppercase F in the first 19 characters is
        // removed, not only trailing ones, and lowercase f is kept.
        return Utils.fromHexStringToByteArray(paddedPan);
    }

    /**
     * Method that builds the contactless data object.
     *
     * @param contactlessPaymentData The ContactlessPaymentDataV1Json to build.
     *
     * @return The implementation of the ContactlessPaymentData interface from the
     * component-interface.
     */
    private static ContactlessPaymentData buildContactlessPaymentData(
            final ContactlessPaymentDataV1Json contactlessPaymentData,
            final DekEncryptedData dekEncryptedIccKek, final RMKekEncryptedData encryptedDekKey,
            final RemoteManagementCrypto cryptoEngine) {
        // A profile without contactless data yields null rather than a wrapper.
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
                // The length is stored as a hex string, e.g. "2B" gives 43. A null or non-hex
                // value throws NumberFormatException.
                return Integer.parseInt(contactlessPaymentData.cdol1RelatedDataLength, 16);
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(contactlessPaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                // not present in v1
                return null;
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                // not present in v1
                return null;
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return ByteArray.of(contactlessPaymentData.pinIvCvc3Track2).getBytes();
            }

            // Constant for V1 profiles; not read from the JSON.
            @Override
            public boolean isTransitSupported() {
                return true;
            }

            @Override
            public boolean isUsAipMaskingSupported() {
                return true;
            }

            @Override
            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                // Runs the key exchange again on every call, using the keys from the latest
                // DomainProfileBuilder.build().
                return DomainProfileBuilder
                        .buildIccComponents(contactlessPaymentData.iccPrivateKeyCrtComponents,
                                dekEncryptedIccKek, encryptedDekKey, cryptoEngine);
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                return DomainProfileBuilder.buildAlternateContactlessPaymentData(
                        contactlessPaymentData.alternateContactlessPaymentData);
            }

            @Override
            public List<Records> getRecords() {
                // A null records array throws NullPointerException inside buildRecords().
                return DomainProfileBuilder.buildRecords(contactlessPaymentData.records);
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                // not present in v1
                return null;
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                // not present in v1
                return null;
            }

            // Unlike the alternate data, ciacDecline here is passed to ByteArray.of without a null
            // check.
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
     * Method that builds the DsrpData object, a parent's object that holds information about the
     * DSRP(Remote) transactions.
     *
     * @param remotePaymentData the RemotePaymentDataV1Json object that holds the DSRP payment data
     *
     * @return the DsrpData object, or null if the remote payment data is null
     */
    private static DsrpData buildDsrpData(final RemotePaymentDataV1Json remotePaymentData) {
        // A profile without remote payment data yields null, so callers must handle a missing
        // DsrpData.
        if (remotePaymentData == null) {
            return null;
        }

        return new DsrpData() {
            @Override
            public byte[] getAip() {
                return ByteArray.of(remotePaymentData.aip).getBytes();
            }

            @Override
            public byte[] getExpiryDate() {
                return ByteArray.of(remotePaymentData.applicationExpiryDate).getBytes();
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return ByteArray.of(remotePaymentData.panSequenceNumber).getBytes();
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return ByteArray.of(remotePaymentData.track2Equivalent).getBytes();
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(remotePaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                // not present in v1
                return null;
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                // not present in v1
                return null;
            }

            // Absent in V1 but reported as V0 rather than null, unlike the other missing fields.
            @Override
            public CardUcafVersion getUcafVersion() {
                // not present in v1
                return CardUcafVersion.V0;
            }

            @Override
            public byte[] getPar() {
                // not present in v1
                return null;
            }

            @Override
            public byte[] getCiacDecline() {
                return ByteArray.of(remotePaymentData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(remotePaymentData.cvrMaskAnd).getBytes();
            }
        };
    }

}
