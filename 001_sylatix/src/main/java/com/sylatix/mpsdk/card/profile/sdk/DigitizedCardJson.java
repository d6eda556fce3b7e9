/*
 * Converts a DigitizedCard into JSON bytes and back, using this class's public fields and its
 * nested *Json holder classes as the flexjson mapping. getContent copies a card into a fresh
 * instance through the private constructor and then serializes it. The constructor's assign
 * helpers turn byte arrays into text with Utils and enums into their toString text. getCard parses
 * bytes into an instance and returns anonymous DigitizedCard, WalletData, ContactlessPaymentData,
 * DsrpData and related views. Their getters read the parsed fields on every call and turn text
 * back into bytes or enum constants, falling back to fixed defaults when text is missing or
 * unknown.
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
 * Each instance serves as the flexjson data model and also as the object on which getContent and
 * getCard are called; neither of those methods reads the fields of the instance it is called on.
 */
public class DigitizedCardJson {

    /**
     * The JSON key is "version" while the field is profileVersion; every other key in this class
     * equals its field name.
     */
    @JSON(name = "version")
    public String profileVersion;

    /**
     * The id, country code and PAN hold the Utils text form of the card's byte arrays, and a null
     * or zero-length array is stored as null.
     */
    @JSON(name = "digitizedCardId")
    public String digitizedCardId;

    @JSON(name = "cardCountryCode")
    public String cardCountryCode;

    @JSON(name = "pan")
    public String pan;

    /**
     * Holds the toString text of the wallet's account type; getCard maps missing or unrecognised
     * text to UNKNOWN.
     */
    @JSON(name = "accountType")
    public String accountType;

    /**
     * Holds the toString text of the wallet's product type, read back by getProductType with
     * UNKNOWN for any text it does not list.
     */
    @JSON(name = "productType")
    public String productType;

    /**
     * Being a primitive, this field stays false when the parsed JSON has no such key, rather than
     * being null.
     */
    @JSON(name = "isTransactionIdRequired")
    public boolean isTransactionIdRequired;

    /**
     * This section and the two below stay null when the source card has no matching data, because
     * each assign helper returns before creating its holder.
     */
    @JSON(name = "walletRelatedData")
    public CardWalletRelatedDataJson walletRelatedData;

    @JSON(name = "contactlessPaymentData")
    public CardContactlessPaymentDataJson contactlessPaymentData;

    @JSON(name = "dsrpData")
    public CardDsrpDataJson dsrpData;

    /**
     * The deserializer needs this constructor to create the object it fills, and callers use it to
     * get an instance for getContent or getCard; every field stays at its default.
     */
    public DigitizedCardJson() {
    }

    /**
     * Copies the scalar fields first and then builds the three sections. getVersion and
     * getWalletData are dereferenced directly here, so the source card must supply both even
     * though assignWalletRelatedData later checks the wallet data for null.
     */
    private DigitizedCardJson(DigitizedCard digitizedCard) {
        profileVersion = digitizedCard.getVersion().toString();
        digitizedCardId = buildValue(digitizedCard.getDigitizedCardId());
        cardCountryCode = buildValue(digitizedCard.getCardCountryCode());
        pan = buildValue(digitizedCard.getPan());
        accountType = digitizedCard.getWalletData().getAccountType().toString();
        productType = digitizedCard.getWalletData().getProductType().toString();

        isTransactionIdRequired = digitizedCard.isTransactionIdRequired();

        this.assignWalletRelatedData(digitizedCard.getWalletData());

        this.assignDsrpData(digitizedCard.getDsrpData());

        this.assignContactlessData(digitizedCard.getContactlessPaymentData());
    }

    /**
     * Leaves the contactless section null when the card has none; otherwise it creates the holder,
     * copies scalars, and then hands each nested part to its own helper.
     */
    private void assignContactlessData(final ContactlessPaymentData contactlessPaymentData) {
        if (contactlessPaymentData == null) {
            return;
        }
        this.contactlessPaymentData = new CardContactlessPaymentDataJson();

        this.contactlessPaymentData.cvrMaskAnd = buildValue(contactlessPaymentData.getCvrMaskAnd());
        this.contactlessPaymentData.ciacDeclineOnPpms = buildValue(contactlessPaymentData.getCiacDeclineOnPpms());
        this.contactlessPaymentData.ciacDecline = buildValue(contactlessPaymentData.getCiacDecline());
        this.contactlessPaymentData.aid = buildValue(contactlessPaymentData.getAid());
        this.contactlessPaymentData.cdol1RelatedDataLength =
                contactlessPaymentData.getCdol1RelatedDataLength();
        // The enum fields are guarded because calling toString on null would throw. A null enum
        // leaves the text null, which getCard later reads back as CDCVM_ALWAYS or ALWAYS_VALIDATED
        // rather than null.
        if (contactlessPaymentData.getCvmModel() != null) {
            this.contactlessPaymentData.cvmModel = contactlessPaymentData
                    .getCvmModel()
                    .toString();
        }
        if (contactlessPaymentData.getUmdGeneration() != null) {
            this.contactlessPaymentData.umdGeneration = contactlessPaymentData
                    .getUmdGeneration()
                    .toString();
        }

        this.contactlessPaymentData.gpoResponse =
                buildValue(contactlessPaymentData.getGpoResponse());
        // Only the encrypted bytes inside the key container are stored, and getCard wraps them in
        // a new LocalDekEncryptedData. Unlike the enums, the container is dereferenced without a
        // null check, so contactless data must carry one.
        this.contactlessPaymentData.iccPrivateKeyCrtComponents =
                buildValue(contactlessPaymentData
                        .getIccPrivateKeyCrtComponents()
                        .getEncryptedData()
                );
        this.contactlessPaymentData.paymentFci =
                buildValue(contactlessPaymentData.getPaymentFci());
        this.contactlessPaymentData.ppseFci =
                buildValue(contactlessPaymentData.getPpseFci());
        this.contactlessPaymentData.issuerApplicationData =
                buildValue(contactlessPaymentData.getIssuerApplicationData());
        this.contactlessPaymentData.pinIvCvc3Track2 =
                buildValue(contactlessPaymentData.getPinIvCvc3Track2());
        // Both flags are copied as primitives, so getCard returns false for them when their keys
        // are missing from the parsed text.
        this.contactlessPaymentData.isTransitSupported = contactlessPaymentData.isTransitSupported();
        this.contactlessPaymentData.isUsAipMaskingSupported = contactlessPaymentData.isUsAipMaskingSupported();

        // These helpers write into this.contactlessPaymentData, so they must run after the holder
        // is assigned above; moving them earlier would make them dereference a null field.
        this.assignAlternateContactlessData(contactlessPaymentData.getAlternateContactlessPaymentData());
        this.assignTrack1ConstructionData(contactlessPaymentData.getTrack1ConstructionData());
        this.assignTrack2ConstructionData(contactlessPaymentData.getTrack2ConstructionData());
        this.assignRecords(contactlessPaymentData.getRecords());
    }

    /**
     * Converts the record list into an array in iteration order. For example, two records give an
     * array of length 2 with the first record at index 0. A null or empty list leaves the records
     * field null, which getRecords turns back into an empty list.
     */
    private void assignRecords(final List<Records> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        CardRecordsJson[] cardRecords = new CardRecordsJson[records.size()];
        int i = 0;
        for (Records record : records) {
            cardRecords[i] = new CardRecordsJson();
            // The record number is kept as a number, not as text; getRecordNumber casts it back to
            // byte, and since it came from a byte it fits.
            cardRecords[i].recordNumber = record.getRecordNumber();
            cardRecords[i].sfi = buildValue(record.getSfi());
            cardRecords[i].recordValue = buildValue(record.getRecordValue());
            i++;
        }
        this.contactlessPaymentData.records = cardRecords;
    }

    /**
     * Builds the track 1 holder from four byte arrays; a null input leaves the field null, and
     * getTrack1ConstructionData then returns null.
     */
    private void assignTrack1ConstructionData(final TrackConstructionData track1ConstructionData) {
        if (track1ConstructionData == null) {
            return;
        }
        this.contactlessPaymentData.track1ConstructionData = new CardTrackConstructionDataJson();
        this.contactlessPaymentData.track1ConstructionData.nAtc =
                buildValue(track1ConstructionData.getNAtc());
        this.contactlessPaymentData.track1ConstructionData.pUnAtc =
                buildValue(track1ConstructionData.getPUnAtc());
        this.contactlessPaymentData.track1ConstructionData.pCvc3 =
                buildValue(track1ConstructionData.getPCvc3());
        this.contactlessPaymentData.track1ConstructionData.trackData =
                buildValue(track1ConstructionData.getTrackData());
    }

    /**
     * Mirrors the track 1 helper but writes to the track 2 field; both read the same four getters
     * of TrackConstructionData.
     */
    private void assignTrack2ConstructionData(final TrackConstructionData track2ConstructionData) {
        if (track2ConstructionData == null) {
            return;
        }
        this.contactlessPaymentData.track2ConstructionData = new CardTrackConstructionDataJson();
        this.contactlessPaymentData.track2ConstructionData.nAtc =
                buildValue(track2ConstructionData.getNAtc());
        this.contactlessPaymentData.track2ConstructionData.pUnAtc =
                buildValue(track2ConstructionData.getPUnAtc());
        this.contactlessPaymentData.track2ConstructionData.pCvc3 =
                buildValue(track2ConstructionData.getPCvc3());
        this.contactlessPaymentData.track2ConstructionData.trackData =
                buildValue(track2ConstructionData.getTrackData());
    }

    /**
     * Copies five byte arrays into the alternate holder; the source getter getgpoResponse keeps
     * its lower-case spelling because the interface declares it that way.
     */
    private void assignAlternateContactlessData(
            final AlternateContactlessPaymentData alternateContactlessPaymentData) {
        if (alternateContactlessPaymentData == null) {
            return;
        }
        this.contactlessPaymentData.alternateContactlessPaymentData =
                new CardAlternateContactlessPaymentDataJson();
        this.contactlessPaymentData.alternateContactlessPaymentData.paymentFci =
                buildValue(alternateContactlessPaymentData.getPaymentFci());
        this.contactlessPaymentData.alternateContactlessPaymentData.aid =
                buildValue(alternateContactlessPaymentData.getAid());
        this.contactlessPaymentData.alternateContactlessPaymentData.ciacDecline =
                buildValue(alternateContactlessPaymentData.getCiacDecline());
        this.contactlessPaymentData.alternateContactlessPaymentData.cvrMaskAnd =
                buildValue(alternateContactlessPaymentData.getCvrMaskAnd());
        this.contactlessPaymentData.alternateContactlessPaymentData.gpoResponse =
                buildValue(alternateContactlessPaymentData.getgpoResponse());
    }

    /**
     * Copies eight byte arrays and three optional enums. Each enum is stored only when non-null,
     * so a missing ucafVersion is read back as V0 and a missing cvmModel as CDCVM_ALWAYS.
     */
    private void assignDsrpData(final DsrpData dsrpData) {
        if (dsrpData == null) {
            return;
        }
        this.dsrpData = new CardDsrpDataJson();
        this.dsrpData.cvrMaskAnd = buildValue(dsrpData.getCvrMaskAnd());
        this.dsrpData.ciacDecline = buildValue(dsrpData.getCiacDecline());
        this.dsrpData.aip = buildValue(dsrpData.getAip());
        this.dsrpData.expiryDate = buildValue(dsrpData.getExpiryDate());
        this.dsrpData.issuerApplicationData = buildValue(dsrpData.getIssuerApplicationData());
        this.dsrpData.panSequenceNumber = buildValue(dsrpData.getPanSequenceNumber());
        this.dsrpData.par = buildValue(dsrpData.getPar());
        this.dsrpData.track2EquivalentData = buildValue(dsrpData.getTrack2EquivalentData());
        if (dsrpData.getUcafVersion() != null) {
            this.dsrpData.ucafVersion = dsrpData
                    .getUcafVersion()
                    .toString();
        }
        if (dsrpData.getUmdGeneration() != null) {
            this.dsrpData.umdGeneration = dsrpData
                    .getUmdGeneration()
                    .toString();
        }
        if (dsrpData.getCvmModel() != null) {
            this.dsrpData.cvmModel = dsrpData
                    .getCvmModel()
                    .toString();
        }
    }

    /**
     * The two timeouts are primitive ints and are copied as they are. A null validator leaves the
     * text null, which getCardholderValidator turns into MOBILE_PIN.
     */
    private void assignWalletRelatedData(final WalletData walletData) {
        if (walletData == null) {
            return;
        }
        this.walletRelatedData = new CardWalletRelatedDataJson();
        if (walletData.getCardholderValidator() != null) {
            this.walletRelatedData.cardholderValidator = walletData
                    .getCardholderValidator()
                    .toString();
        }
        this.walletRelatedData.cvmResetTimeout = walletData.getCvmResetTimeout();
        this.walletRelatedData.dualTapResetTimeout = walletData.getDualTapResetTimeout();
    }

    /**
     * Null and zero-length arrays both become null. For example, new byte[0] is stored as null, so
     * after a round trip the null-guarded getters such as getCiacDecline, getCvrMaskAnd and getPar
     * return null rather than an empty array.
     */
    private String buildValue(final byte[] value) {
        if (value == null || value.length == 0) {
            return null;
        }
        return Utils.fromByteArrayToHexString(value);
    }

    /**
     * Serializes a fresh copy built from the given card and ignores this instance's fields.
     * getBytes uses the platform default charset, and getCard decodes with new String(bytes) under
     * the same default, so the two methods match on one platform.
     */
    public byte[] getContent(final DigitizedCard digitizedCard) {
        // flexjson serializes shallowly, so the records array is included explicitly
        JSONSerializer jsonSerializer = new JSONSerializer();
        // Drops the class property that flexjson adds for every object, so the output holds only
        // the annotated data fields.
        jsonSerializer.exclude("*.class");
        jsonSerializer.include("contactlessPaymentData.records");
        return jsonSerializer
                .serialize(new DigitizedCardJson(digitizedCard))
                .getBytes();
    }

    /**
     * Parses the bytes once and returns a view that reads the parsed fields each time a getter is
     * called. Text-to-byte and text-to-enum conversion therefore happens in the getters rather
     * than during parsing.
     */
    public DigitizedCard getCard(final byte[] bytes) {
        final DigitizedCardJson digitizedCardJson =
                new JSONDeserializer<DigitizedCardJson>()
                        .deserialize(new String(bytes), DigitizedCardJson.class);
        return new DigitizedCard() {

            @Override
            public ProfileVersion getVersion() {
                // Only "1.0", in any letter case, gives V1; any other text, for example "2.0",
                // gives V2. The field must be present, because equalsIgnoreCase is called on it
                // directly.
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
                // A new WalletData view is built on each call. Its getters read walletRelatedData
                // without a null check, so they depend on the wallet section having been written.
                return new WalletData() {

                    @Override
                    public CardholderValidator getCardholderValidator() {
                        // The null check comes first because a switch on a null String throws
                        // NullPointerException; both null and unrecognised text resolve to
                        // MOBILE_PIN.
                        if (digitizedCardJson.walletRelatedData.cardholderValidator == null) {
                            return CardholderValidator.MOBILE_PIN;
                        }
                        // The case labels must equal the toString text that the constructor wrote
                        // for each CardholderValidator constant; any mismatch falls into the
                        // default.
                        switch (digitizedCardJson.walletRelatedData.cardholderValidator) {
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
                        return digitizedCardJson.walletRelatedData.cvmResetTimeout;
                    }

                    @Override
                    public int getDualTapResetTimeout() {
                        return digitizedCardJson.walletRelatedData.dualTapResetTimeout;
                    }

                    @Override
                    public CardAccountType getAccountType() {
                        // A missing type and text that is not listed both give UNKNOWN; for
                        // example "CHARGE" resolves to UNKNOWN.
                        if (digitizedCardJson.accountType == null) {
                            return CardAccountType.UNKNOWN;
                        }
                        switch (digitizedCardJson.accountType) {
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
                        // Follows the same pattern as the account type with two extra labels; for
                        // example "PREPAID" gives PREPAID and "GOLD" gives UNKNOWN.
                        if (digitizedCardJson.productType == null) {
                            return CardProductType.UNKNOWN;
                        }
                        switch (digitizedCardJson.productType) {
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
                final CardContactlessPaymentDataJson contactlessPaymentData =
                        digitizedCardJson.contactlessPaymentData;
                // A contactless section left out by the constructor is reported as null here, not
                // as an empty view.
                if (contactlessPaymentData == null) {
                    return null;
                }
                // Each call builds a new view over the same parsed holder, so two calls return
                // different objects that read the same data.
                return new ContactlessPaymentData() {

                    @Override
                    public byte[] getAid() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.aid);
                    }

                    @Override
                    public byte[] getPpseFci() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.ppseFci);
                    }

                    @Override
                    public byte[] getPaymentFci() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.paymentFci);
                    }

                    @Override
                    public byte[] getGpoResponse() {
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.gpoResponse);
                    }

                    @Override
                    public int getCdol1RelatedDataLength() {
                        return contactlessPaymentData.cdol1RelatedDataLength;
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return Utils.fromHexStringToByteArray(
                                contactlessPaymentData.issuerApplicationData);
                    }

                    @Override
                    public CardCvmModel getCvmModel() {
                        // Missing text and unknown text are treated differently here: null gives
                        // CDCVM_ALWAYS, while text such as "OTHER" gives UNKNOWN.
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
                        // Null gives ALWAYS_VALIDATED, but text not listed below gives UNKNOWN,
                        // following the same split as getCvmModel.
                        if (contactlessPaymentData.umdGeneration == null) {
                            return CardUmdConfig.ALWAYS_VALIDATED;
                        }
                        switch (contactlessPaymentData.umdGeneration) {
                            case "ALWAYS_VALIDATED":
                                return CardUmdConfig.ALWAYS_VALIDATED;
                            case "VALIDATED_ON_CDCVM":
                                return CardUmdConfig.VALIDATED_ON_CDCVM;
                            case "ALWAYS_GENERATE_RANDOM_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                            default:
                                return CardUmdConfig.UNKNOWN;
                        }
                    }

                    @Override
                    public byte[] getPinIvCvc3Track2() {
                        return Utils.fromHexStringToByteArray(
                                contactlessPaymentData.pinIvCvc3Track2);
                    }

                    @Override
                    public boolean isTransitSupported() {
                        return contactlessPaymentData.isTransitSupported;
                    }

                    @Override
                    public boolean isUsAipMaskingSupported() {
                        return contactlessPaymentData.isUsAipMaskingSupported;
                    }

                    // Wraps the stored bytes in a new LocalDekEncryptedData on every call,
                    // matching the constructor, which saved only getEncryptedData.
                    @Override
                    public LocalDekEncryptedData getIccPrivateKeyCrtComponents() {
                        return new LocalDekEncryptedData(
                                Utils.fromHexStringToByteArray(
                                        contactlessPaymentData.iccPrivateKeyCrtComponents));
                    }

                    // Returns null when the constructor stored no alternate data. Otherwise it
                    // returns a view whose getters read the alternate holder when they are called.
                    @Override
                    public AlternateContactlessPaymentData getAlternateContactlessPaymentData() {
                        final CardAlternateContactlessPaymentDataJson
                                alternateContactlessPaymentData =
                                contactlessPaymentData.alternateContactlessPaymentData;
                        if (alternateContactlessPaymentData == null) {
                            return null;
                        }
                        return new AlternateContactlessPaymentData() {

                            @Override
                            public byte[] getAid() {
                                return Utils.fromHexStringToByteArray(
                                        alternateContactlessPaymentData.aid);
                            }

                            @Override
                            public byte[] getPaymentFci() {
                                return Utils.fromHexStringToByteArray(
                                        alternateContactlessPaymentData.paymentFci);
                            }

                            @Override
                            public byte[] getgpoResponse() {
                                return Utils.fromHexStringToByteArray(
                                        alternateContactlessPaymentData.gpoResponse);
                            }

                            @Override
                            public byte[] getCvrMaskAnd() {
                                return Utils.fromHexStringToByteArray(
                                        alternateContactlessPaymentData.cvrMaskAnd);
                            }

                            @Override
                            public byte[] getCiacDecline() {
                                // Only ciacDecline is null-guarded in this view; the other four
                                // fields go straight to Utils.
                                if (alternateContactlessPaymentData.ciacDecline == null) {
                                    return null;
                                }
                                return Utils.fromHexStringToByteArray(
                                        alternateContactlessPaymentData.ciacDecline);
                            }
                        };
                    }

                    @Override
                    public List<Records> getRecords() {
                        // A new list is built on each call, so changes a caller makes to it never
                        // reach the parsed data or later calls.
                        List<Records> records = new ArrayList<>();
                        // an empty records list is not serialized, so the array may be absent
                        if (contactlessPaymentData.records == null) {
                            return records;
                        }
                        // Each array entry becomes one Records view in array order, so the list
                        // keeps the order the constructor wrote.
                        for (final CardRecordsJson cardRecords :
                                contactlessPaymentData.records) {
                            records.add(
                                    new Records() {

                                        @Override
                                        public byte getRecordNumber() {
                                            // The stored number came from a byte in assignRecords,
                                            // so casting it back to byte returns the original
                                            // value.
                                            return (byte) cardRecords.recordNumber;
                                        }

                                        @Override
                                        public byte[] getSfi() {
                                            return Utils.fromHexStringToByteArray(cardRecords.sfi);
                                        }

                                        @Override
                                        public byte[] getRecordValue() {
                                            return Utils.fromHexStringToByteArray(
                                                    cardRecords.recordValue);
                                        }
                                    }
                            );
                        }

                        return records;
                    }

                    @Override
                    public TrackConstructionData getTrack1ConstructionData() {
                        // Returns null when no track 1 data was written; otherwise it returns a
                        // view that reads the four stored texts.
                        final CardTrackConstructionDataJson track1ConstructionData =
                                contactlessPaymentData.track1ConstructionData;
                        if (track1ConstructionData == null) {
                            return null;
                        }
                        return new TrackConstructionData() {

                            @Override
                            public byte[] getPCvc3() {
                                return Utils.fromHexStringToByteArray(
                                        track1ConstructionData.pCvc3);
                            }

                            @Override
                            public byte[] getPUnAtc() {
                                return Utils.fromHexStringToByteArray(
                                        track1ConstructionData.pUnAtc);
                            }

                            @Override
                            public byte[] getNAtc() {
                                return Utils.fromHexStringToByteArray(
                                        track1ConstructionData.nAtc);
                            }

                            @Override
                            public byte[] getTrackData() {
                                return Utils.fromHexStringToByteArray(
                                        track1ConstructionData.trackData);
                            }
                        };
                    }

                    @Override
                    public TrackConstructionData getTrack2ConstructionData() {
                        // Matches the track 1 getter but reads the track 2 holder, which the
                        // constructor fills from getTrack2ConstructionData.
                        final CardTrackConstructionDataJson track2ConstructionData =
                                contactlessPaymentData.track2ConstructionData;
                        if (track2ConstructionData == null) {
                            return null;
                        }
                        return new TrackConstructionData() {

                            @Override
                            public byte[] getPCvc3() {
                                return Utils.fromHexStringToByteArray(
                                        track2ConstructionData.pCvc3);
                            }

                            @Override
                            public byte[] getPUnAtc() {
                                return Utils.fromHexStringToByteArray(
                                        track2ConstructionData.pUnAtc);
                            }

                            @Override
                            public byte[] getNAtc() {
                                return Utils.fromHexStringToByteArray(
                                        track2ConstructionData.nAtc);
                            }

                            @Override
                            public byte[] getTrackData() {
                                return Utils.fromHexStringToByteArray(
                                        track2ConstructionData.trackData);
                            }
                        };
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        // This getter and the two after it return null for a missing field before
                        // conversion, which is also what a zero-length source array turns into
                        // through buildValue.
                        if (contactlessPaymentData.ciacDecline == null) {
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.ciacDecline);
                    }

                    @Override
                    public byte[] getCiacDeclineOnPpms() {
                        if (contactlessPaymentData.ciacDeclineOnPpms == null) {
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(
                                contactlessPaymentData.ciacDeclineOnPpms);
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        if (contactlessPaymentData.cvrMaskAnd == null) {
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(contactlessPaymentData.cvrMaskAnd);
                    }
                };
            }

            @Override
            public DsrpData getDsrpData() {
                // A missing DSRP section gives null. The view's getters reach through
                // digitizedCardJson.dsrpData on every call rather than holding a local copy.
                if (digitizedCardJson.dsrpData == null) {
                    return null;
                }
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
                        return Utils.fromHexStringToByteArray(
                                digitizedCardJson.dsrpData.panSequenceNumber);
                    }

                    @Override
                    public byte[] getTrack2EquivalentData() {
                        return Utils.fromHexStringToByteArray(
                                digitizedCardJson.dsrpData.track2EquivalentData);
                    }

                    @Override
                    public byte[] getIssuerApplicationData() {
                        return Utils
                                .fromHexStringToByteArray(
                                        digitizedCardJson.dsrpData.issuerApplicationData);
                    }

                    // Uses the same mapping as the contactless getCvmModel: null gives
                    // CDCVM_ALWAYS and unlisted text gives UNKNOWN.
                    @Override
                    public CardCvmModel getCvmModel() {
                        if (digitizedCardJson.dsrpData.cvmModel == null) {
                            return CardCvmModel.CDCVM_ALWAYS;
                        }
                        switch (digitizedCardJson.dsrpData.cvmModel) {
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
                        // Null gives ALWAYS_VALIDATED and unlisted text gives UNKNOWN, the same as
                        // the contactless getUmdGeneration.
                        if (digitizedCardJson.dsrpData.umdGeneration == null) {
                            return CardUmdConfig.ALWAYS_VALIDATED;
                        }
                        switch (digitizedCardJson.dsrpData.umdGeneration) {
                            case "ALWAYS_VALIDATED":
                                return CardUmdConfig.ALWAYS_VALIDATED;
                            case "VALIDATED_ON_CDCVM":
                                return CardUmdConfig.VALIDATED_ON_CDCVM;
                            case "ALWAYS_GENERATE_RANDOM_UMD":
                                return CardUmdConfig.ALWAYS_GENERATE_RANDOM_UMD;
                            default:
                                return CardUmdConfig.UNKNOWN;
                        }
                    }

                    @Override
                    public CardUcafVersion getUcafVersion() {
                        // Both null and unrecognised text give V0, so only the exact text
                        // "V0_PLUS" selects V0_PLUS.
                        if (digitizedCardJson.dsrpData.ucafVersion == null) {
                            return CardUcafVersion.V0;
                        }
                        switch (digitizedCardJson.dsrpData.ucafVersion) {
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
                        // par is null-guarded because buildValue stores a null or empty PAR as
                        // null, and this getter then reports it as null.
                        if (digitizedCardJson.dsrpData.par == null) {
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.par);
                    }

                    @Override
                    public byte[] getCiacDecline() {
                        // This guard and the one in getCvrMaskAnd below return null for fields
                        // that buildValue stored as null.
                        if (digitizedCardJson.dsrpData.ciacDecline == null) {
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.ciacDecline);
                    }

                    @Override
                    public byte[] getCvrMaskAnd() {
                        if (digitizedCardJson.dsrpData.cvrMaskAnd == null) {
                            return null;
                        }
                        return Utils.fromHexStringToByteArray(digitizedCardJson.dsrpData.cvrMaskAnd);
                    }
                };
            }
        };
    }
}
