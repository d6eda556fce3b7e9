/*
 * Adapts a V1 JSON card profile into the component interface objects a caller reads: a
 * DigitizedCard with nested WalletData, ContactlessPaymentData and DsrpData views.
 * buildDigitizedCard captures the profile and the key material in anonymous classes, so every
 * getter reads the profile's fields when it is called rather than copying them up front, and each
 * nested getter builds a new wrapper object per call. The ICC key material is passed down to
 * DomainProfileBuilder.buildIccComponents only when getIccPrivateKeyCrtComponents is invoked.
 * Several values are fixed regardless of profile content: the cardholder validator, the account
 * and product types, transit and AIP masking support, and the UCAF version, while the CVM model
 * and UMD config are null.
 */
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
 * Domain profile Builder V1.
 * This class is responsible for creating the interface entities for the Component Interface classes
 */
public class DomainProfileBuilderV1 {

    /**
     * Builds a digitized card based on the card profile.
     * @param cardProfile card profile json
     * @param dekEncryptedIccKek the card's ICC KEK, with which its ICC key is exchanged
     * @param encryptedDekKey the DEK that the ICC key is exchanged for
     * @param cryptoEngine the crypto engine that exchanges the ICC key
     * @return digitized card object built from the profile.
     */
    public static DigitizedCard buildDigitizedCard(final DigitizedCardProfileV1Json cardProfile,
            final DekEncryptedData dekEncryptedIccKek,
            final RMKekEncryptedData encryptedDekKey, final RemoteManagementCrypto cryptoEngine) {
        // Nothing is read or validated here, so a null or malformed profile field only shows up as
        // an exception when the getter that touches it is called.
        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                return cardProfile.getProfileVersion();
            }

            @Override
            public byte[] getDigitizedCardId() {
                return ByteArray.of(cardProfile.digitizedCardId).getBytes();
            }

            @Override
            public byte[] getCardCountryCode() {
                // Country code comes from the card risk management data in the lite module, so
                // mppLiteModule must be non-null for this getter, just as it must be for the
                // contactless and DSRP getters.
                return ByteArray.of(cardProfile.mppLiteModule.cardRiskManagementData.crmCountryCode).getBytes();
            }

            @Override
            public byte[] getPan() {
                // The PAN is not stored in the profile data read here; it is recomputed from the
                // digitized card id on every call.
                return getPanFromDigitizedCardId(cardProfile.digitizedCardId);
            }

            @Override
            public boolean isTransactionIdRequired() {
                return true;
            }

            @Override
            public WalletData getWalletData() {
                // A new WalletData is built on each call. Only the two timeouts come from the
                // business logic module; the validator, account type and product type are
                // constants.
                return new WalletData() {
                    @Override
                    public CardholderValidator getCardholderValidator() {
                        return CardholderValidator.MOBILE_PIN;
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        return cardProfile.businessLogicModule.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return cardProfile.businessLogicModule.dualTapResetTimeout;
                    }

                    @Override
                    public CardAccountType getAccountType() {
                        return CardAccountType.UNKNOWN;
                    }

                    @Override
                    public CardProductType getProductType() {
                        return CardProductType.UNKNOWN;
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // When the profile has no contactless data, buildContactlessPaymentData returns
                // null, so callers of this getter must handle null.
                final ContactlessPaymentDataV1Json contactlessPaymentData =
                        cardProfile.mppLiteModule.contactlessPaymentData;
                // The KEK, DEK and crypto engine are only forwarded here; no key exchange happens
                // while building the wrapper.
                return buildContactlessPaymentData(contactlessPaymentData, dekEncryptedIccKek, encryptedDekKey,
                        cryptoEngine);
            }

            @Override
            public DsrpData getDsrpData() {
                // Returns null when the profile carries no remote payment data.
                return buildDsrpData(cardProfile.mppLiteModule.remotePaymentData);
            }
        };
    }

    /**
     * Retrieve the PAN byte array from the given digitized card ID.
     * @param digitizedCardId digitized card id
     * @return a byte array representing a PAN
     */
    private static byte[] getPanFromDigitizedCardId(final String digitizedCardId) {
        // The id must be at least 19 characters long, or substring throws
        // StringIndexOutOfBoundsException. Every 'F' in the first 19 characters is removed.
        // Example: "5412345678901234FFF" becomes "5412345678901234", which has 16 digits.
        String pan = digitizedCardId.substring(0, 19).replaceAll("F", "");
        // Hex-to-byte conversion needs whole bytes. An odd digit count gets one trailing F, so a
        // 19-digit PAN "5412345678901234567" becomes 20 nibbles, or 10 bytes ending in 0x7F. The
        // 16-digit example stays at 8 bytes.
        if (pan.length() % 2 != 0) {
            pan += "F";
        }
        return Utils.fromHexStringToByteArray(pan);
    }

    /**
     * Builds the contactless payment data.
     * @param contactlessPaymentData contactless payment data json
     * @return contactless payment data
     */
    private static ContactlessPaymentData buildContactlessPaymentData(
            final ContactlessPaymentDataV1Json contactlessPaymentData, final DekEncryptedData dekEncryptedIccKek,
            final RMKekEncryptedData encryptedDekKey, final RemoteManagementCrypto cryptoEngine) {

        // A missing contactless section yields null rather than a wrapper whose getters would
        // throw.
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
                // The length is held as a hex string, so "2B" gives 43. A non-hex or null value
                // throws NumberFormatException at call time.
                return Integer.parseInt(contactlessPaymentData.cdol1RelatedDataLength, 16);
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return ByteArray.of(contactlessPaymentData.issuerApplicationData).getBytes();
            }

            @Override
            public CardCvmModel getCvmModel() {
                // V1 contactless data supplies no CVM model or UMD configuration. Both are null,
                // so consumers must not dereference them.
                return null;
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return null;
            }

            @Override
            public byte[] getPinIvCvc3Track2() {
                return ByteArray.of(contactlessPaymentData.pinIvCvc3Track2).getBytes();
            }

            @Override
            public boolean isTransitSupported() {
                // Transit and US AIP masking are reported as supported for every V1 card, whatever
                // the profile contains.
                return true;
            }

            @Override
            public boolean isUsAipMaskingSupported() {
                return true;
            }

            @Override
            public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                // DomainProfileBuilder is invoked again on each call of this getter with the
                // captured KEK, DEK and crypto engine. Any cost or failure of that conversion
                // therefore repeats per call, not once when the card is built.
                return DomainProfileBuilder.buildIccComponents(contactlessPaymentData.iccPrivateKeyCrtComponents,
                        dekEncryptedIccKek, encryptedDekKey, cryptoEngine);
            }

            @Override
            public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                // Building the alternate contactless data, including what happens when that
                // section is absent, is left to DomainProfileBuilder.
                return DomainProfileBuilder.buildAlternateContactlessPaymentData(
                        contactlessPaymentData.alternateContactlessPaymentData);
            }

            @Override
            public List<Records> getRecords() {
                // Converting the record list, and handling a null list, is left to
                // DomainProfileBuilder.
                return DomainProfileBuilder.buildRecords(contactlessPaymentData.records);
            }

            @Override
            public TrackConstructionData getTrack1ConstructionData() {
                // No track 1 construction data is provided by this profile version.
                return null;
            }

            @Override
            public TrackConstructionData getTrack2ConstructionData() {
                // No track 2 construction data is provided by this profile version.
                return null;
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
     * Builds the dsrp data.
     * @param remotePaymentData remote payment data json
     * @return dsrp data
     */
    private static DsrpData buildDsrpData(final RemotePaymentDataV1Json remotePaymentData) {
        // A missing remote payment section yields a null DsrpData, which getDsrpData passes
        // straight to its caller.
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
                // The profile's applicationExpiryDate field is what this getter exposes as the
                // expiry date.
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
                // CVM model and UMD configuration are null for DSRP as well, the same as in the
                // contactless view.
                return null;
            }

            @Override
            public CardUmdConfig getUmdGeneration() {
                return null;
            }

            @Override
            public CardUcafVersion getUcafVersion() {
                // The UCAF version is fixed to V0 and the PAR is null, regardless of the profile's
                // contents.
                return CardUcafVersion.V0;
            }

            @Override
            public byte[] getPar() {
                return null;
            }

            @Override
            public byte[] getCiacDecline() {
                // The decline CIAC and CVR AND-mask are read from the remote payment section,
                // separately from the contactless values with the same names.
                return ByteArray.of(remotePaymentData.ciacDecline).getBytes();
            }

            @Override
            public byte[] getCvrMaskAnd() {
                return ByteArray.of(remotePaymentData.cvrMaskAnd).getBytes();
            }
        };
    }
}
