/*
 * Converts a DigitizedCard into JSON bytes and back, storing every binary field as a hex string
 * and every enum-valued field as text. getContent copies the card into the public fields of a
 * fresh instance through the private constructor, whose assign helpers build nested holder objects
 * only for sections that are present, then serializes that instance with flexjson. getCard
 * deserializes bytes into an instance and returns an anonymous DigitizedCard whose getters read
 * that instance on demand, decoding hex and mapping strings to enum constants with fallback
 * defaults. The public no-argument constructor gives flexjson a way to create instances and gives
 * callers an object to call the two conversion methods on.
 */
package com.sylatix.mpsdk.card.profile.sdk;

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
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.utils.Utils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the flexjson data model, with one public field per JSON key, and as the
 * converter; getContent and getCard each work on a new instance and never read or change the
 * fields of the instance they are called on.
 */
public class DigitizedCardJson
{

    /**
     * The JSON key is "version" although the field is profileVersion; getCard treats only the text
     * "1.0" as the first profile version.
     */
    @JSON(name = "version")
    public String profileVersion;

    @JSON(name = "digitizedCardId")
    public String digitizedCardId;

    @JSON(name = "cardCountryCode")
    public String cardCountryCode;

    /**
     * Holds the hex text of the PAN bytes, or null when the source array was null or empty,
     * because buildValue maps both to null.
     */
    @JSON(name = "pan")
    public String pan;

    @JSON(name = "accountType")
    public String accountType;

    @JSON(name = "productType")
    public String productType;

    /**
     * Being primitive, this is written even when false, and a document without the key
     * deserializes to false.
     */
    @JSON(name = "isTransactionIdRequired")
    public boolean isTransactionIdRequired;

    /**
     * These three nested holders stay null when the matching section of the source card is null;
     * getCard turns a null section back into a null getter result, except wallet data, which is
     * always rebuilt.
     */
    @JSON(name = "walletRelatedData")
    public CardWalletRelatedDataJson walletRelatedData;

    @JSON(name = "contactlessPaymentData")
    public CardContactlessPaymentDataJson contactlessPaymentData;

    @JSON(name = "dsrpData")
    public CardDsrpDataJson dsrpData;

    /**
     * No-argument constructor used when deserializing and when a caller only needs an instance to
     * reach getContent or getCard.
     */
    public DigitizedCardJson()
    {
    }

    /**
     * Populates the fields from a card in a fixed order: version and identifiers, then the
     * wallet's account and product types, then the three sections. The version, the wallet data
     * and its account and product types must be non-null here, since toString and getters are
     * called on them without a check.
     */
    private DigitizedCardJson(final DigitizedCard digitizedCard)
    {
        profileVersion = digitizedCard.getVersion().toString();
        // buildValue turns each byte array into hex text, two characters per byte, so a four-byte
        // value becomes an eight-character string.
        digitizedCardId = buildValue(digitizedCard.getDigitizedCardId());
        cardCountryCode = buildValue(digitizedCard.getCardCountryCode());
        pan = buildValue(digitizedCard.getPan());
        accountType = digitizedCard.getWalletData().getAccountType().toString();
        productType = digitizedCard.getWalletData().getProductType().toString();
        isTransactionIdRequired = digitizedCard.isTransactionIdRequired();
        // Unlike the account and product type lines above, this helper tolerates null wallet data
        // and then leaves walletRelatedData null.
        assignWalletRelatedData(digitizedCard.getWalletData());
        assignDsrpData(digitizedCard.getDsrpData());
        assignContactlessData(digitizedCard.getContactlessPaymentData());
    }

    /**
     * Creates the contactless holder before anything else, because the helpers called at the end
     * of this block write into this.contactlessPaymentData and depend on it already existing.
     */
    private void assignContactlessData(final ContactlessPaymentData contactlessPaymentData)
    {
        if (contactlessPaymentData != null)
        {
            this.contactlessPaymentData = new CardContactlessPaymentDataJson();
            this.contactlessPaymentData.cvrMaskAnd = buildValue(contactlessPaymentData.getCvrMaskAnd());
            this.contactlessPaymentData.ciacDeclineOnPpms = buildValue(contactlessPaymentData.getCiacDeclineOnPpms());
            this.contactlessPaymentData.ciacDecline = buildValue(contactlessPaymentData.getCiacDecline());
            this.contactlessPaymentData.aid = buildValue(contactlessPaymentData.getAid());
            // Copied as a plain number, with no hex conversion.
            this.contactlessPaymentData.cdol1RelatedDataLength = contactlessPaymentData.getCdol1RelatedDataLength();
            
            // When the CVM model is absent the JSON field stays null, and getCard later reads a
            // null model back as CDCVM_ALWAYS rather than as null.
            if(contactlessPaymentData.getCvmModel() != null)
            	this.contactlessPaymentData.cvmModel = contactlessPaymentData.getCvmModel().toString();
            // An absent UMD setting stays null here and reads back as ALWAYS_GENERATE_VALID_UMD in
            // getCard.
            if(contactlessPaymentData.getUmdGeneration() != null)
            	this.contactlessPaymentData.umdGeneration = contactlessPaymentData.getUmdGeneration().toString();
            this.contactlessPaymentData.gpoResponse = buildValue(contactlessPaymentData.getGpoResponse());
            // Only the already encrypted bytes of the key components are stored; getCard wraps the
            // decoded bytes back into a LocalDekEncryptedData. The source's
            // getIccPrivateKeyCrtComponents must be non-null at this point.
            this.contactlessPaymentData.iccPrivateKeyCrtComponents = buildValue(contactlessPaymentData.getIccPrivateKeyCrtComponents().getEncryptedData());
            this.contactlessPaymentData.paymentFci = buildValue(contactlessPaymentData.getPaymentFci());
            this.contactlessPaymentData.ppseFci = buildValue(contactlessPaymentData.getPpseFci());
            this.contactlessPaymentData.issuerApplicationData = buildValue(contactlessPaymentData.getIssuerApplicationData());
            this.contactlessPaymentData.pinIvCvc3Track2 = buildValue(contactlessPaymentData.getPinIvCvc3Track2());
            this.contactlessPaymentData.isTransitSupported = contactlessPaymentData.isTransitSupported();
            this.contactlessPaymentData.isUsAipMaskingSupported = contactlessPaymentData.isUsAipMaskingSupported();
            // The alternate data, track data and records are filled last because each helper
            // assigns into the holder created above.
            assignAlternateContactlessData(contactlessPaymentData.getAlternateContactlessPaymentData());

            assignTrack1ConstructionData(contactlessPaymentData.getTrack1ConstructionData());
            assignTrack2ConstructionData(contactlessPaymentData.getTrack2ConstructionData());
            assignRecords(contactlessPaymentData.getRecords());
        }
    }

    /**
     * A null or empty list leaves records null, so no array is written; getRecords then returns an
     * empty list, so empty and missing records read back the same way.
     */
    private void assignRecords(final List<Records> records)
    {
        if (records != null && !records.isEmpty())
        {
            // The array is sized to the list and index advances once per element, so three records
            // fill slots 0, 1 and 2 in list order.
            CardRecordsJson[] cardRecords = new CardRecordsJson[records.size()];
            int index = 0;
            for (Records profileRecord : records)
            {
                cardRecords[index] = new CardRecordsJson();
                // The record number is copied without conversion; only sfi and the record value
                // become hex.
                cardRecords[index].recordNumber = profileRecord.getRecordNumber();
                cardRecords[index].sfi = buildValue(profileRecord.getSfi());
                cardRecords[index].recordValue = buildValue(profileRecord.getRecordValue());
                index += 1;
            }
            // Assigned only after every slot is filled, so the holder never sees a partly built
            // array.
            contactlessPaymentData.records = cardRecords;
        }
    }

    /**
     * Track 1 and track 2 use the same holder type but separate objects, and each is skipped
     * independently when its source is null.
     */
    private void assignTrack1ConstructionData(final TrackConstructionData track1ConstructionData)
    {
        if (track1ConstructionData != null)
        {
            contactlessPaymentData.track1ConstructionData = new CardTrackConstructionDataJson();
            contactlessPaymentData.track1ConstructionData.nAtc = buildValue(track1ConstructionData.getNAtc());
            contactlessPaymentData.track1ConstructionData.pUnAtc = buildValue(track1ConstructionData.getPUnAtc());
            contactlessPaymentData.track1ConstructionData.pCvc3 = buildValue(track1ConstructionData.getPCvc3());
            contactlessPaymentData.track1ConstructionData.trackData = buildValue(track1ConstructionData.getTrackData());
        }
    }

    private void assignTrack2ConstructionData(final TrackConstructionData track2ConstructionData)
    {
        if (track2ConstructionData != null)
        {
            contactlessPaymentData.track2ConstructionData = new CardTrackConstructionDataJson();
            contactlessPaymentData.track2ConstructionData.nAtc = buildValue(track2ConstructionData.getNAtc());
            contactlessPaymentData.track2ConstructionData.pUnAtc = buildValue(track2ConstructionData.getPUnAtc());
            contactlessPaymentData.track2ConstructionData.pCvc3 = buildValue(track2ConstructionData.getPCvc3());
            contactlessPaymentData.track2ConstructionData.trackData = buildValue(track2ConstructionData.getTrackData());
        }
    }

    /**
     * Copies only the five alternate values; the read side exposes the same five.
     */
    private void assignAlternateContactlessData(final AlternateContactlessPaymentData alternateContactlessPaymentData)
    {
        if (alternateContactlessPaymentData != null)
        {
            contactlessPaymentData.alternateContactlessPaymentData = new CardAlternateContactlessPaymentDataJson();
            contactlessPaymentData.alternateContactlessPaymentData.paymentFci = buildValue(alternateContactlessPaymentData.getPaymentFci());
            contactlessPaymentData.alternateContactlessPaymentData.aid = buildValue(alternateContactlessPaymentData.getAid());
            contactlessPaymentData.alternateContactlessPaymentData.ciacDecline = buildValue(alternateContactlessPaymentData.getCiacDecline());
            contactlessPaymentData.alternateContactlessPaymentData.cvrMaskAnd = buildValue(alternateContactlessPaymentData.getCvrMaskAnd());
            // The interface getter is spelled getgpoResponse, and the anonymous class in getCard
            // overrides that same name.
            contactlessPaymentData.alternateContactlessPaymentData.gpoResponse = buildValue(alternateContactlessPaymentData.getgpoResponse());

        }
    }

    /**
     * Builds the DSRP holder only when that section exists; the three enum fields below are left
     * null when absent.
     */
    private void assignDsrpData(final DsrpData dsrpData)
    {
        if (dsrpData != null)
        {
            this.dsrpData = new CardDsrpDataJson();
            this.dsrpData.cvrMaskAnd = buildValue(dsrpData.getCvrMaskAnd());
            this.dsrpData.ciacDecline = buildValue(dsrpData.getCiacDecline());
            this.dsrpData.aip = buildValue(dsrpData.getAip());
            this.dsrpData.expiryDate = buildValue(dsrpData.getExpiryDate());
            this.dsrpData.issuerApplicationData = buildValue(dsrpData.getIssuerApplicationData());
            this.dsrpData.panSequenceNumber = buildValue(dsrpData.getPanSequenceNumber());
            this.dsrpData.par = buildValue(dsrpData.getPar());
            this.dsrpData.track2EquivalentData = buildValue(dsrpData.getTrack2EquivalentData());

            // Absent enums are not written; on reading, a null UCAF version becomes V0, a null UMD
            // setting ALWAYS_GENERATE_VALID_UMD and a null CVM model CDCVM_ALWAYS.
            if(dsrpData.getUcafVersion() != null)
            	this.dsrpData.ucafVersion = dsrpData.getUcafVersion().toString();
            if(dsrpData.getUmdGeneration() != null)
            	this.dsrpData.umdGeneration = dsrpData.getUmdGeneration().toString();
            if(dsrpData.getCvmModel() != null)
            	this.dsrpData.cvmModel = dsrpData.getCvmModel().toString();
        }
    }

    /**
     * Stores the validator as text and the two timeouts as plain ints; a null validator stays null
     * and reads back as MOBILE_PIN.
     */
    private void assignWalletRelatedData(final WalletData walletRelatedData)
    {
        if (walletRelatedData != null)
        {
            this.walletRelatedData = new CardWalletRelatedDataJson();
            if(walletRelatedData.getCardholderValidator() != null)
            	this.walletRelatedData.cardholderValidator = walletRelatedData.getCardholderValidator().toString();
            this.walletRelatedData.cvmResetTimeout = walletRelatedData.getCvmResetTimeout();
            this.walletRelatedData.dualTapResetTimeout = walletRelatedData.getDualTapResetTimeout();
        }
    }

    /**
     * Maps both null and zero-length input to null, so an empty array cannot be told apart from a
     * missing one after a round trip.
     */
    private String buildValue(final byte[] input) {
        if (input == null || input.length == 0) {
            return null;
        }
        return Utils.fromByteArrayToHexString(input);
    }

    /**
     * Builds a fresh instance from the card, serializes it, and returns the JSON text as bytes.
     */
    public byte[] getContent(final DigitizedCard digitizedCard)
    {
        JSONSerializer serializer = new JSONSerializer();
        // Leaves out the class metadata flexjson would otherwise add for each object.
        serializer.exclude("*.class");
        // Arrays are only serialized by flexjson when explicitly included
        serializer.include("contactlessPaymentData.records");
        // The instance is created per call, so concurrent calls do not share state.
        String serializedCard = serializer.serialize(new DigitizedCardJson(digitizedCard));
        // Uses the platform default charset, as does new String(content) in getCard, so the two
        // match only when both run with the same default.
        return serializedCard.getBytes();
    }

    public DigitizedCard getCard(final byte[] content)
    {
        // Binds JSON keys to fields through their @JSON names, so renaming a key on one side
        // breaks the link for that field.
        final DigitizedCardJson digitizedCardJson = new JSONDeserializer<DigitizedCardJson>().deserialize(new String(content), DigitizedCardJson.class);

        // The returned card keeps a reference to the deserialized instance and converts on each
        // getter call instead of caching, so every call repeats the hex decoding and builds new
        // wrapper objects.
        return new DigitizedCard() {
            @Override
            public ProfileVersion getVersion() {
                // Comparison ignores case, so "1.0" and "1.0 " differ but only the first gives V1;
                // every other string, including "2.0" or "", gives V2.
                if (digitizedCardJson.profileVersion.equalsIgnoreCase("1.0")) {
                    return ProfileVersion.V1;
                }
                return ProfileVersion.V2;
            }

            @Override
            public byte[] getDigitizedCardId() {
                return Utils.fromHexStringToByteArray(digitizedCardJson.digitizedCardId);
            }

            @Override
            public byte[] getCardCountryCode() {
                return Utils.fromHexStringToByteArray(digitizedCardJson.cardCountryCode);
            }

            @Override
            public byte[] getPan() {
                return Utils.fromHexStringToByteArray(digitizedCardJson.pan);
            }

            @Override
            public boolean isTransactionIdRequired() {
                return digitizedCardJson.isTransactionIdRequired;
            }

            @Override
            public WalletData getWalletData() {
                // Returns a new WalletData on each call. The validator and timeouts come from the
                // nested walletRelatedData, while account and product type come from top-level
                // fields, matching where the constructor stored them.
                return new WalletData() {
                    @Override
                    public CardholderValidator getCardholderValidator() {
                        // A missing validator falls back to MOBILE_PIN, the same result as an
                        // unrecognised one below.
                        if (digitizedCardJson.walletRelatedData.cardholderValidator == null) {
                            return CardholderValidator.MOBILE_PIN;
                        }

                        // Java matches String cases with equals, which is case-sensitive, so
                        // "mobile_pin" falls to the default and still yields MOBILE_PIN.
                        switch (digitizedCardJson.walletRelatedData.cardholderValidator)
                        {
                            case "MOBILE_PIN":
                                return CardholderValidator.MOBILE_PIN;
                            case "LOCALLY_VERIFIED_CDCVM":
                                return CardholderValidator.LOCALLY_VERIFIED_CDCVM;
                            default:
                                return CardholderValidator.MOBILE_PIN;
                        }
                    }

                    @Override
                    public int getCvmResetTimeout() {
                        // Timeouts are returned exactly as stored, with no range check or default.
                        return digitizedCardJson.walletRelatedData.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return digitizedCardJson.walletRelatedData.dualTapResetTimeout;
                    }

                    @Override
                    public CardAccountType getAccountType() {
                        // A missing account type maps to UNKNOWN, as does any text other than
                        // "CREDIT" or "DEBIT".
                        if(digitizedCardJson.accountType == null) {
                            return CardAccountType.UNKNOWN;
                        }

                        switch (digitizedCardJson.accountType)
                        {
                            case "CREDIT":
                                return CardAccountType.CREDIT;
                            case "DEBIT":
                                return CardAccountType.DEBIT;
                            case "UNKNOWN":
                                return CardAccountType.UNKNOWN;
                            default:
                                return CardAccountType.UNKNOWN;
                        }
                    }

                    @Override
                    public CardProductType getProductType() {
                        // A missing product type maps to UNKNOWN; text outside the four named
                        // cases also yields UNKNOWN, so "SAVINGS" reads as UNKNOWN.
                        if (digitizedCardJson.productType == null) {return CardProductType.UNKNOWN;}

                        switch (digitizedCardJson.productType)
                        {
                            case "CREDIT":
                                return CardProductType.CREDIT;
                            case "DEBIT":
                                return CardProductType.DEBIT;
                            case "COMMERCIAL":
                                return CardProductType.COMMERCIAL;
                            case "PREPAID":
                                return CardProductType.PREPAID;
                            case "UNKNOWN":
                                return CardProductType.UNKNOWN;
                            default:
                                return CardProductType.UNKNOWN;
                        }
                    }
                };
            }

            @Override
            public ContactlessPaymentData getContactlessPaymentData() {
                // Read once into a final local that the anonymous class captures; when the JSON
                // had no contactless section the whole section is reported as null.
                final CardContactlessPaymentDataJson contactlessPaymentData = digitizedCardJson.contactlessPaymentData;
                if (contactlessPaymentData == null) {
                    return null;
                }

                return new ContactlessPaymentData() {
                    @Override
                    public byte[] getAid() {
                        // Each byte getter decodes the stored hex on every call.
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.aid);
                    }

                    @Override
                    public byte[] getPpseFci() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.ppseFci);                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.paymentFci);                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.gpoResponse);                    }

                    @Override
                    public int getCdol1RelatedDataLength() {
                        // Returned as stored, without conversion.
                        return contactlessPaymentData.cdol1RelatedDataLength;
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.issuerApplicationData);
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        // Missing and unrecognised values differ: a null model gives CDCVM_ALWAYS,
                        // while text such as "XYZ" reaches the default and gives UNKNOWN.
                        if (contactlessPaymentData.cvmModel == null) {
                            return CardCvmModel.CDCVM_ALWAYS;
                        }

                        switch (contactlessPaymentData.cvmModel) {
                            case "CDCVM_ALWAYS":
                                return CardCvmModel.CDCVM_ALWAYS;
                            case "FLEXIBLE_CDCVM":
                                return CardCvmModel.FLEXIBLE_CDCVM;
                            case "CARD_LIKE":
                                return CardCvmModel.CARD_LIKE;
                            default:
                                return CardCvmModel.UNKNOWN;
                        }
                    }

                    @Override
                    public CardUmdConfig getUmdGeneration() {
                        // Missing and unrecognised values differ here too: null gives
                        // ALWAYS_GENERATE_VALID_UMD, while unknown text gives
                        // GENERATE_VALID_UMD_ON_CDCVM.
                        if (contactlessPaymentData.umdGeneration == null) {
                            return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                        }

                        switch (contactlessPaymentData.umdGeneration) {
                            case "ALWAYS_GENERATE_VALID_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                            case "GENERATE_VALID_UMD_ON_CDCVM":
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                            case "ALWAYS_GENERATE_RANDOM_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                            default:
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                        }
                    }

                    @Override
                    public byte[] getPinIvCvc3Track2() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.pinIvCvc3Track2);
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
                        // Rewraps the decoded bytes in a new LocalDekEncryptedData on every call,
                        // mirroring the constructor, which stored only getEncryptedData.
                        return new LocalDekEncryptedData(Utils.fromHexStringToByteArray(contactlessPaymentData.iccPrivateKeyCrtComponents));
                    }

                    @Override
                    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                        // Null when the JSON had no alternate section; otherwise each getter reads
                        // from this captured holder.
                        final CardAlternateContactlessPaymentDataJson alternateContactlessPaymentData = contactlessPaymentData.alternateContactlessPaymentData;
                        if (alternateContactlessPaymentData == null) {
                            return null;
                        }
                        return new AlternateContactlessPaymentData() {
                            @Override
                            public byte[] getAid() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.aid);
                            }

                            @Override
                            public byte[] getPaymentFci() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.paymentFci);
                            }

                            @Override
                            public byte[] getgpoResponse() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.gpoResponse);
                            }

                            @Override
                            public byte[] getCvrMaskAnd() {
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.cvrMaskAnd);
                            }

                            @Override
                            public byte[] getCiacDecline() {
                                // Returns null directly for a missing value instead of passing
                                // null to the hex converter.
                                if (alternateContactlessPaymentData.ciacDecline == null){
                                    return null;
                                }
                                return Utils.fromHexStringToByteArray(alternateContactlessPaymentData.ciacDecline);
                            }
                        };
                    }

                    @Override
                    public List<Records> getRecords() {
                        // Builds a fresh list on each call and returns it empty, not null, when no
                        // records were stored.
                        List<Records> recordsList = new ArrayList<>();
                        if (contactlessPaymentData.records == null) {
                            return recordsList;
                        }
                        // Records come back in array order, which is the order of the source list.
                        for (final CardRecordsJson cardRecords : contactlessPaymentData.records) {
                            recordsList.add(new Records() {
                                @Override
                                public byte getRecordNumber() {
                                    // The narrowing cast keeps only the low eight bits if the
                                    // stored field is wider than a byte, so a stored 257 would
                                    // read back as 1.
                                    return (byte)cardRecords.recordNumber;
                                }

                                @Override
                                public byte[] getSfi() {
                                    return Utils.fromHexStringToByteArray(cardRecords.sfi);
                                }

                                @Override
                                public byte[] getRecordValue() {
                                    return Utils.fromHexStringToByteArray(cardRecords.recordValue);
                                }
                            });
                        }
                        return recordsList;
                    }

                    @Override
                    public TrackConstructionData getTrack1ConstructionData() {
                        // Null when no track 1 data was stored; otherwise each getter decodes the
                        // captured holder's hex.
                        final CardTrackConstructionDataJson track1ConstructionData = contactlessPaymentData.track1ConstructionData;
                        if (track1ConstructionData == null) {
                            return null;
                        }

                        return new TrackConstructionData() {
                            @Override
                            public byte[] getPCvc3() {
                                return Utils.fromHexStringToByteArray(track1ConstructionData.pCvc3);
                            }

                            @Override
                            public byte[] getPUnAtc() {
                                return Utils.fromHexStringToByteArray(track1ConstructionData.pUnAtc);
                            }

                            @Override
                            public byte[] getNAtc() {
                                return Utils.fromHexStringToByteArray(track1ConstructionData.nAtc);
                            }

                            @Override
                            public byte[] getTrackData() {
                                return Utils.fromHexStringToByteArray(track1ConstructionData.trackData);
                            }
                        };
                    }

                    @Override
                    public TrackConstructionData getTrack2ConstructionData() {
                        // Same shape as the track 1 getter but reads the separate track 2 holder.
                        final CardTrackConstructionDataJson track2ConstructionData = contactlessPaymentData.track2ConstructionData;
                        if (track2ConstructionData == null) {
                            return null;
                        }

                        return new TrackConstructionData() {
                            @Override
                            public byte[] getPCvc3() {
                                return Utils.fromHexStringToByteArray(track2ConstructionData.pCvc3);
                            }

                            @Override
                            public byte[] getPUnAtc() {
                                return Utils.fromHexStringToByteArray(track2ConstructionData.pUnAtc);
                            }

                            @Override
                            public byte[] getNAtc() {
                                return Utils.fromHexStringToByteArray(track2ConstructionData.nAtc);
                            }

                            @Override
                            public byte[] getTrackData() {
                                return Utils.fromHexStringToByteArray(track2ConstructionData.trackData);
                            }
                        };
                    }

                    @Override
                    public byte[] getCiacDecline() {

                        // This and the next two getters check for null first and return null
                        // without calling the hex converter.
                        if (contactlessPaymentData.ciacDecline == null){
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.ciacDecline);
                    }

                    @Override
                    public byte[] getCiacDeclineOnPpms() {
                        if(contactlessPaymentData.ciacDeclineOnPpms == null){
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.ciacDeclineOnPpms);
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        if(contactlessPaymentData.cvrMaskAnd == null){
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.cvrMaskAnd);
                    }
                };
            }

            @Override
            public DsrpData getDsrpData() {
                // A missing DSRP section is reported as null.
                if (digitizedCardJson.dsrpData == null) {
                    return null;
                }

                // These getters read through digitizedCardJson.dsrpData on each call instead of a
                // captured local; since that instance is never handed out, the field does not
                // change and the results match.
                return new DsrpData() {
                    @Override
                    public byte[] getAip() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.aip);
                    }

                    @Override
                    public byte[] getExpiryDate() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.expiryDate);
                    }

                    @Override
                    public byte[] getPanSequenceNumber() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.panSequenceNumber);
                    }

                    @Override
                    public byte[] getTrack2EquivalentData() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.track2EquivalentData);
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.issuerApplicationData);
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        // As in the contactless section, null gives CDCVM_ALWAYS but unrecognised
                        // text gives UNKNOWN.
                        if(digitizedCardJson.dsrpData.cvmModel == null){
                            return CardCvmModel.CDCVM_ALWAYS;
                        }
                        switch (digitizedCardJson.dsrpData.cvmModel)
                        {
                            case "CDCVM_ALWAYS":
                                return CardCvmModel.CDCVM_ALWAYS;
                            case "FLEXIBLE_CDCVM":
                                return CardCvmModel.FLEXIBLE_CDCVM;
                            case "CARD_LIKE":
                                return CardCvmModel.CARD_LIKE;
                            default:
                                return CardCvmModel.UNKNOWN;
                        }
                    }

                    @Override
                    public CardUmdConfig getUmdGeneration() {
                    	// Null gives ALWAYS_GENERATE_VALID_UMD, while unrecognised text gives
                    	// GENERATE_VALID_UMD_ON_CDCVM.
                    	if(digitizedCardJson.dsrpData.umdGeneration == null){
                           return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                        }
                    	switch (digitizedCardJson.dsrpData.umdGeneration)
                        {
                            case "ALWAYS_GENERATE_VALID_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_VALID_UMD;
                            case "GENERATE_VALID_UMD_ON_CDCVM":
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                            case "ALWAYS_GENERATE_RANDOM_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                            default:
                                return CardUmdConfig.GENERATE_VALID_UMD_ON_CDCVM;
                        }
                    }

                    @Override
                    public CardUcafVersion getUcafVersion() {
                    	// Both null and unrecognised text give V0; only the exact text "V0_PLUS"
                    	// gives V0_PLUS.
                    	if(digitizedCardJson.dsrpData.ucafVersion == null){
                            return CardUcafVersion.V0;
                        }
                    	switch (digitizedCardJson.dsrpData.ucafVersion)
                        {
                            case "V0":
                                return CardUcafVersion.V0;
                            case "V0_PLUS":
                                return CardUcafVersion.V0_PLUS;
                            default:
                                return CardUcafVersion.V0;
                        }
                    }

                    @Override
                    public byte[] getPar() {
                    	// A missing value returns null without calling the hex converter; the two
                    	// getters below follow the same pattern.
                    	if(digitizedCardJson.dsrpData.par == null){
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.par);
                    }

                    @Override
                    public byte[] getCiacDecline() {
                    	if(digitizedCardJson.dsrpData.ciacDecline == null){
                            return null;
                        }
                    	return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.ciacDecline);
					}

                    @Override
                    public byte[] getCvrMaskAnd() {
                    	if(digitizedCardJson.dsrpData.cvrMaskAnd == null){
                            return null;
                        }
                    	return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.cvrMaskAnd);
					}
                };
            }
        };
    }
    
}
