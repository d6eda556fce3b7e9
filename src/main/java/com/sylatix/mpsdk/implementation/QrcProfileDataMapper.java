/*
 * Builds a QrcData view of a digitized card's contactless payment data. Each contactless record is
 * parsed up front into a map of its top-level TLVs. Any parse failure, or null input, makes the
 * whole result null. The returned object answers record-based fields (expiry, effective date,
 * track 2, PAR, PAN sequence number) by searching those pre-parsed maps. It answers FCI-based
 * fields (label, language preference, third-party data) by re-parsing the payment FCI on each
 * call. Other fields come straight from the payment data or the captured parameters, or are fixed
 * values or null.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UmdGeneration;
import com.sylatix.mchipengine.walletinterface.walletprofile.QrcData;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QrcProfileDataMapper {

    /**
     * Tags are hex strings. findValueForTag compares them with each key's toHexString, and the FCI
     * getters turn them into lookup keys with MChipByteArray.of.
     */
    private static final String APPLICATION_EXPIRY_DATE_TAG = "5F24";
    private static final String APPLICATION_EFFECTIVE_DATE_TAG = "5F25";
    private static final String LANGUAGE_PREFERENCE_TAG = "5F2D";
    private static final String TRACK2_EQUIVALENT_DATA_TAG = "57";
    private static final String PAN_SEQUENCE_NUMBER_TAG = "5F34";
    private static final String PAR_TAG = "9F24";
    private static final String FCI_TAG = "A5";
    private static final String ISSUER_DISCRETIONARY_DATA = "BF0C";
    private static final String THIRD_PARTY_DATA_TAG = "9F6E";
    private static final String APPLICATION_LABEL_TAG = "50";

    private static LogUtils sLogUtils = LogUtils.getInstance("SDK | " + QrcProfileDataMapper.class.getName());

    /**
     * Returns null when contactlessPaymentData is null or when any record fails to parse.
     * Otherwise it returns an anonymous QrcData that keeps references to the four parameters.
     */
    public static QrcData createQrcDataFrom(final String digitizedCardId, final ContactlessPaymentData contactlessPaymentData,
                                            final ProfileVersion cardProfileVersion, final CvmModel cvmModel) {

        if (contactlessPaymentData == null) {
            return null;
        }

        List<Records> records = contactlessPaymentData.getRecords();
        final ArrayList<LinkedHashMap<MChipByteArray, TlvObject>> recordsList = new ArrayList<>();

        // Each record is an outer TLV whose value is a sequence of TLVs. That sequence becomes one
        // LinkedHashMap, so tag order within a record is kept. An empty record list produces an
        // empty list, and every record-based getter then returns null.
        for (Records record : records) {

            try {
                TlvObject rootTlv = TlvObject.parseBytes(record.getRecordValue());
                LinkedHashMap<MChipByteArray, TlvObject> profileRecord = TlvObject.parseMultipleTlvsFromBytes(rootTlv.getValue(), 0);
                recordsList.add(profileRecord);
            } catch (InvalidTagException | InvalidInputException | InvalidLengthException e) {
                sLogUtils.errorLog(e, "Error in parsing Contactless Records Data for QR");
                // One malformed record discards the result for all records.
                return null;
            }
        }

        // Getters that call contactlessPaymentData read it at call time. Record-based getters use
        // only recordsList, which was parsed above.
        return new QrcData() {
            @Override
            public byte[] getAid() {
                return contactlessPaymentData.getAid();
            }

            @Override
            public byte[] getAip() {
                byte[] gpoResponse = contactlessPaymentData.getGpoResponse();
                // AIP is taken from bytes 4 and 5 of the GPO response
                if (gpoResponse != null && gpoResponse.length > 6) {
                    return new byte[]{gpoResponse[4], gpoResponse[5]};
                }

                return null;
            }

            @Override
            public byte[] getApplicationLabel() {

                try {
                    // The path is FCI, then nested A5, then tag 50. If a level is missing, the
                    // result is null. A parse error is logged and also gives null.
                    TlvObject topTlv = TlvObject.parseBytes(contactlessPaymentData.getPaymentFci());
                    LinkedHashMap<MChipByteArray, TlvObject> paymentFciTags = TlvObject.parseMultipleTlvsFromBytes(topTlv.getValue(), 0);
                    TlvObject a5Tag = paymentFciTags.get(MChipByteArray.of(FCI_TAG));

                    if (a5Tag == null) {
                        return null;
                    }

                    LinkedHashMap<MChipByteArray, TlvObject> a5Tags = TlvObject.parseMultipleTlvsFromBytes(a5Tag.getValue(), 0);
                    TlvObject applicationLabel = a5Tags.get(MChipByteArray.of(APPLICATION_LABEL_TAG));

                    if (applicationLabel == null) {
                        return null;
                    }

                    return applicationLabel.getValue().getBytes();

                } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
                    sLogUtils.errorLog(e, "Error in parsing Application Label for QR");
                    return null;
                }
            }

            @Override
            public byte[] getThirdPartyData() {

                try {
                    // This path goes one level deeper than the label: FCI, then A5, then BF0C,
                    // then 9F6E. A missing level at any step gives null.
                    TlvObject topTlv = TlvObject.parseBytes(contactlessPaymentData.getPaymentFci());
                    LinkedHashMap<MChipByteArray, TlvObject> paymentFciTags = TlvObject.parseMultipleTlvsFromBytes(topTlv.getValue(), 0);
                    TlvObject a5Tag = paymentFciTags.get(MChipByteArray.of(FCI_TAG));

                    if (a5Tag == null) {
                        return null;
                    }

                    LinkedHashMap<MChipByteArray, TlvObject> a5Tags = TlvObject.parseMultipleTlvsFromBytes(a5Tag.getValue(), 0);
                    TlvObject issuerDiscretionaryDataTag = a5Tags.get(MChipByteArray.of(ISSUER_DISCRETIONARY_DATA));

                    if (issuerDiscretionaryDataTag == null) {
                        return null;
                    }

                    LinkedHashMap<MChipByteArray, TlvObject> issuerDiscretionaryDataTags = TlvObject.parseMultipleTlvsFromBytes(issuerDiscretionaryDataTag.getValue(), 0);
                    TlvObject thirdPartyData = issuerDiscretionaryDataTags.get(MChipByteArray.of(THIRD_PARTY_DATA_TAG));

                    if (thirdPartyData == null) {
                        return null;
                    }

                    return thirdPartyData.getValue().getBytes();

                } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
                    sLogUtils.errorLog(e, "Error in parsing Third Party Data for QR");
                    return null;
                }
            }

            @Override
            public byte[] getDeclineConditions() {
                // Like getTokenRequestorId, getDomainIdentifier and getIssuerUrl, this always
                // returns null.
                return null;
            }

            @Override
            public byte[] getLast4DigitsOfPan() {
                // The digits are derived from digitizedCardId through Utils, not from the PAN in
                // the records.
                return MChipByteArray.of(Utils.getLastFourDigitOfDevicePan(digitizedCardId)).getBytes();
            }

            @Override
            public byte[] getApplicationVersionNumber() {
                // This is a fixed value, the same for every profile and card.
                return MChipByteArray.of("0010").getBytes();
            }

            @Override
            public byte[] getExpirationDate() {
                // The value comes from the first record, in list order, that holds tag 5F24 at its
                // top level.
                return findValueForTag(recordsList, APPLICATION_EXPIRY_DATE_TAG);
            }

            @Override
            public byte[] getApplicationEffectiveDate() {
                return findValueForTag(recordsList, APPLICATION_EFFECTIVE_DATE_TAG);
            }

            @Override
            public byte[] getLanguagePreference() {

                try {
                    // The path is the same as for the application label (FCI, then A5), but it
                    // looks up tag 5F2D.
                    TlvObject topTlv = TlvObject.parseBytes(contactlessPaymentData.getPaymentFci());
                    LinkedHashMap<MChipByteArray, TlvObject> paymentFciTags = TlvObject.parseMultipleTlvsFromBytes(topTlv.getValue(), 0);
                    TlvObject a5Tag = paymentFciTags.get(MChipByteArray.of(FCI_TAG));

                    if (a5Tag == null) {
                        return null;
                    }

                    LinkedHashMap<MChipByteArray, TlvObject> a5Tags = TlvObject.parseMultipleTlvsFromBytes(a5Tag.getValue(), 0);
                    TlvObject languagePreference = a5Tags.get(MChipByteArray.of(LANGUAGE_PREFERENCE_TAG));

                    if (languagePreference == null) {
                        return null;
                    }

                    return languagePreference.getValue().getBytes();

                } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
                    sLogUtils.errorLog(e, "Error in parsing Language Preference for QR");
                    return null;
                }
            }

            @Override
            public CvmModel getCvmModel() {
                return cvmModel;
            }

            @Override
            public UmdGeneration getUmdGeneration() {

                // V1 profiles always generate a valid UMD
                if (cardProfileVersion == ProfileVersion.V1) {
                    return UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                }

                switch (contactlessPaymentData.getUmdGeneration()) {
                    case ALWAYS_GENERATE_RANDOM_UMD:
                        return UmdGeneration.ALWAYS_GENERATE_RANDOM_UMD;
                    case ALWAYS_GENERATE_VALID_UMD:
                        return UmdGeneration.ALWAYS_GENERATE_VALID_UMD;
                    case GENERATE_VALID_UMD_ON_CDCVM:
                        return UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                    default:
                        // Any other value maps to the same result as GENERATE_VALID_UMD_ON_CDCVM.
                        return UmdGeneration.GENERATE_VALID_UMD_ON_CDCVM;
                }
            }

            @Override
            public byte[] getIssuerApplicationData() {
                return contactlessPaymentData.getIssuerApplicationData();
            }

            @Override
            public byte[] getTokenRequestorId() {
                return null;
            }

            @Override
            public byte[] getDomainIdentifier() {
                return null;
            }

            @Override
            public byte[] getTrack2EquivalentData() {
                return findValueForTag(recordsList, TRACK2_EQUIVALENT_DATA_TAG);
            }

            @Override
            public byte[] getPar() {
                return findValueForTag(recordsList, PAR_TAG);
            }

            @Override
            public byte[] getIssuerUrl() {
                return null;
            }

            @Override
            public byte[] getPanSequenceNumber() {
                return findValueForTag(recordsList, PAN_SEQUENCE_NUMBER_TAG);
            }

            @Override
            public boolean isQrcDataValid() {
                // This always returns true. No field is checked, so null fields do not make the
                // data invalid.
                return true;
            }
        };
    }

    /**
     * Scans the records in order and, within each record, its top-level tags in insertion order.
     * It returns the value bytes of the first key whose hex string exactly equals tag. Tags nested
     * inside another TLV's value are not searched, and null is returned when no record holds the
     * tag.
     */
    private static byte[] findValueForTag(ArrayList<LinkedHashMap<MChipByteArray, TlvObject>> records, String tag) {

        for (LinkedHashMap<MChipByteArray, TlvObject> record : records) {

            for (Map.Entry<MChipByteArray, TlvObject> tlvElement : record.entrySet()) {
                if (tlvElement.getKey().toHexString().equals(tag)) {
                    return tlvElement.getValue().getValue().getBytes();
                }
            }
        }

        return null;
    }
}
