/*
 * Validates the contactless part of the wallet profile and stores the answers the card gives a
 * terminal, with the wallet's extra DOL entries merged in. The constructor builds one AidData per
 * AID, building the alternate only when the capabilities mark it valid. It then rewrites each
 * record through extendDol, indexes it by SFI and record number, and pulls CDOL1 and UDOL out of
 * the rewritten records with find. Each missing mandatory item raises MChipProfileException with
 * its own reason code, and TLV parse errors are mapped to profile errors, so a built object holds
 * FCIs, GPO responses and records that parsed.
 */
package com.sylatix.mchipengine.cardprofile;

import com.sylatix.mchipengine.emvtags.DolParser;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipProfileException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletprofile.AlternateContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.ContactlessPaymentData;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;
import com.sylatix.mchipengine.walletinterface.walletprofile.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contactless channel profile: the PPSE, the primary and alternate AIDs and the records. The
 * wallet's additional PDOL entries are appended to the PDOL (9F38) of each payment FCI and its
 * additional UDOL entries to the UDOL (9F69) in the records, so the terminal sends them; the
 * GET PROCESSING OPTIONS and COMPUTE CRYPTOGRAPHIC CHECKSUM data are split by those lists.
 */
public class ContactlessProfileData extends ProfileData {

    private static final MChipByteArray PDOL_TAG = MChipByteArray.of("9F38");
    private static final MChipByteArray CDOL1_TAG = MChipByteArray.of("8C");
    private static final MChipByteArray UDOL_TAG = MChipByteArray.of("9F69");
    /** UDOL a terminal uses when the card gives none: the numeric unpredictable number (9F6A, 4 bytes). */
    private static final MChipByteArray DEFAULT_UDOL = MChipByteArray.of("9F6A04");

    private final MChipByteArray mPpseFci;
    private final AidData mPrimaryAidData;
    private final AidData mAlternateAidData;
    /**
     * Keyed by recordKey, so a later record with the same SFI and number replaces an earlier one.
     */
    private final Map<Integer, MChipByteArray> mRecords = new HashMap<>();
    private final List<DolEntry> mCdol1;
    /**
     * Not final because it is filled inside the record loop and may fall back to DEFAULT_UDOL
     * afterwards.
     */
    private List<DolEntry> mUdol;
    /**
     * Read from the first byte of the profile's length field as an unsigned value, so it lies in
     * 0..255.
     */
    private final int mCdol1RelatedDataLength;
    private final MChipByteArray mPinIvCvc3Track2;

    public ContactlessProfileData(MChipEngineProfile walletProfileProvider, ProfileCapabilities capabilities,
                                  List<DolEntry> additionalPdol, List<DolEntry> additionalUdol)
            throws MChipProfileException {
        super(walletProfileProvider.getCommonData());
        ContactlessPaymentData data = walletProfileProvider.getContactlessProfileData();
        // Null lists become empty ones, and with an empty list extendDol returns each TLV
        // unchanged.
        List<DolEntry> pdolEntries = additionalPdol != null ? additionalPdol : new ArrayList<DolEntry>();
        List<DolEntry> udolEntries = additionalUdol != null ? additionalUdol : new ArrayList<DolEntry>();

        // Uses DsrpProfileData's helpers: mandatory rejects null or empty arrays, and optional
        // turns them into null.
        mPpseFci = DsrpProfileData.mandatory(data.getPpseFci(), ExtendedReasonCode.ERROR_MISSING_PPSE_FCI);
        mIssuerApplicationData = DsrpProfileData.mandatory(data.getIssuerApplicationData(),
                ExtendedReasonCode.ERROR_MISSING_ISSUER_APPLICATION_DATA);
        // Both AIDs get the same additional PDOL entries, so a terminal asks for the same extra
        // data whichever AID it selects.
        mPrimaryAidData = new AidData(data.getAid(), data.getPaymentFci(), data.getGpoResponse(), data.getCvrMaskAnd(),
                data.getDeclineConditions(), data.getDeclineConditionsOnPpms(), pdolEntries);
        if (capabilities.isAlternateAidDataValid()) {
            AlternateContactlessPaymentData alternate = data.getAlternateContactlessPaymentData();
            // If the capabilities mark the alternate data valid but the profile has no alternate
            // block, that is a profile error; the primary AID is not used in its place.
            if (alternate == null) {
                throw new MChipProfileException(ExtendedReasonCode.ERROR_NULL_ALTERNATE_AID_SUPPLIED);
            }
            mAlternateAidData = new AidData(alternate.getAid(), alternate.getPaymentFci(), alternate.getGpoResponse(),
                    alternate.getCvrMaskAnd(), alternate.getDeclineConditions(),
                    alternate.getDeclineConditionsOnPpms(), pdolEntries);
        } else {
            mAlternateAidData = null;
        }

        // At least one record is required, since CDOL1, UDOL and the stored record answers all
        // come from here.
        if (data.getRecords() == null || data.getRecords().isEmpty()) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_RECORD_DATA);
        }
        List<DolEntry> cdol1 = null;
        try {
            for (Record record : data.getRecords()) {
                // The record is stored in its extended form, so the UDOL a terminal reads already
                // lists the additional entries and matches the UDOL parsed below.
                TlvObject template = extendDol(TlvObject.parseBytes(record.getRecordValue()), UDOL_TAG, udolEntries);
                mRecords.put(recordKey(record.getSfi(), record.getRecordNumber()), template.getBytes());
                TlvObject cdol1Tlv = find(template, CDOL1_TAG);
                // When several records carry a CDOL1, or a UDOL below, the last one in list order
                // wins.
                if (cdol1Tlv != null) {
                    cdol1 = DolParser.parseDol(cdol1Tlv.getValue());
                }
                TlvObject udolTlv = find(template, UDOL_TAG);
                if (udolTlv != null) {
                    mUdol = DolParser.parseDol(udolTlv.getValue());
                }
            }
            // No record carried a UDOL, so the default is parsed as is; the additional UDOL
            // entries are only merged into UDOL objects found in records.
            if (mUdol == null) {
                mUdol = DolParser.parseDol(DEFAULT_UDOL);
            }
        } catch (InvalidTagException | InvalidLengthException | InvalidInputException e) {
            // Parse errors from any record, or from the default UDOL, are all reported as missing
            // record data.
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_RECORD_DATA, e.getMessage());
        }
        // A CDOL1 is required only when the primary AID data is valid; otherwise getCdol1 returns
        // an empty list.
        if (cdol1 == null && capabilities.isPrimaryAidDataValid()) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_CDOL1_DATA);
        }
        mCdol1 = cdol1 != null ? cdol1 : new ArrayList<DolEntry>();

        if (data.getCdol1RelatedDataLength() == null || data.getCdol1RelatedDataLength().length == 0) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_CDOL1_RELATED_LENGTH);
        }
        // Masking with 0xFF reads the byte as unsigned, e.g. 0x90 gives 144 rather than -112.
        mCdol1RelatedDataLength = data.getCdol1RelatedDataLength()[0] & 0xFF;
        mPinIvCvc3Track2 = DsrpProfileData.optional(data.getPinIvCvc3Track2());
        // getPinIvCvc3Track2 data is required only when the capabilities report valid magstripe
        // data.
        if (mPinIvCvc3Track2 == null && capabilities.isMagstripeDataValid()) {
            throw new MChipProfileException(ExtendedReasonCode.ERROR_MISSING_PIN_IV_CVC3_TRACK2);
        }
        mHostUmdConfig = data.getHostUmdConfig();
        mCdCvmModel = data.getCdCvmModel();
    }

    private static int recordKey(int sfi, int recordNumber) {
        // Packs the SFI into the high byte and the record number into the low byte, e.g. SFI 1,
        // record 2 gives 0x0102 = 258; masking keeps each part to one byte so the two cannot
        // overlap.
        return ((sfi & 0xFF) << 8) | (recordNumber & 0xFF);
    }

    /** Finds the first data object with the tag, searching constructed objects depth first. */
    static TlvObject find(TlvObject tlv, MChipByteArray tag)
            throws InvalidTagException, InvalidLengthException, InvalidInputException {
        if (tlv.getTag().equals(tag)) {
            return tlv;
        }
        // Bit 0x20 of the first tag byte marks a constructed BER-TLV object, and only those are
        // parsed as a list of child objects, so primitive values are never read as TLV.
        if ((tlv.getTag().getByte(0) & 0x20) != 0) {
            for (TlvObject child : TlvObject.parseMultipleTlvsFromBytes(tlv.getValue(), 0).values()) {
                TlvObject found = find(child, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The data object with the entries whose tags the DOL (found by its tag) lacks appended to that DOL. */
    static TlvObject extendDol(TlvObject tlv, MChipByteArray dolTag, List<DolEntry> entries)
            throws InvalidTagException, InvalidLengthException, InvalidInputException {
        // With an empty list the object is returned as is, and no parse or rebuild takes place.
        if (entries.isEmpty()) {
            return tlv;
        }
        // A matching DOL is handled before the constructed-bit test, so it is rewritten rather
        // than descended into.
        if (tlv.getTag().equals(dolTag)) {
            List<DolEntry> dol = DolParser.parseDol(tlv.getValue());
            List<MChipByteArray> tags = new ArrayList<>();
            for (DolEntry entry : dol) {
                tags.add(MChipByteArray.of(entry.getTag()));
            }
            // Entries are compared by tag only, so an entry whose tag the DOL already lists is
            // dropped even if its length differs. New entries follow the existing ones in their
            // list order.
            for (DolEntry entry : entries) {
                if (!tags.contains(MChipByteArray.of(entry.getTag()))) {
                    dol.add(entry);
                }
            }
            return new TlvObject(dolTag, DolParser.toBytes(dol));
        }
        if ((tlv.getTag().getByte(0) & 0x20) == 0) {
            return tlv;
        }
        // Constructed objects are rebuilt from their possibly changed children, so each enclosing
        // template's length follows the grown DOL.
        List<TlvObject> children = new ArrayList<>();
        for (TlvObject child : TlvObject.parseMultipleTlvsFromBytes(tlv.getValue(), 0).values()) {
            children.add(extendDol(child, dolTag, entries));
        }
        return new TlvObject(tlv.getTag(), children);
    }

    public MChipByteArray getPpseFci() {
        return mPpseFci;
    }

    public AidData getPrimaryAidData() {
        return mPrimaryAidData;
    }

    /** Null unless the profile's alternate AID data is valid. */
    public AidData getAlternateAidData() {
        return mAlternateAidData;
    }

    /** The record (70 template) with the SFI and number, or null. */
    public MChipByteArray getRecord(int sfi, int recordNumber) {
        // Uses the same packing as the constructor, so SFI and number values above 255 are reduced
        // to their low byte.
        return mRecords.get(recordKey(sfi, recordNumber));
    }

    public List<DolEntry> getCdol1() {
        return mCdol1;
    }

    public List<DolEntry> getUdol() {
        return mUdol;
    }

    public int getCdol1RelatedDataLength() {
        return mCdol1RelatedDataLength;
    }

    public MChipByteArray getPinIvCvc3Track2() {
        return mPinIvCvc3Track2;
    }

    /**
     * What the card answers for one of its AIDs: the payment FCI (with the extended PDOL), the GPO
     * response, and the CVR mask and decline conditions that apply to it.
     */
    public static class AidData {

        private final MChipByteArray mAid;
        private final MChipByteArray mPaymentFci;
        private final MChipByteArray mGpoResponse;
        /**
         * The value of tag 82, found anywhere in the GPO response by find.
         */
        private final MChipByteArray mAip;
        private final MChipByteArray mCvrMaskAnd;
        private final MChipByteArray mDeclineConditions;
        private final MChipByteArray mDeclineConditionsOnPpms;
        /**
         * Parsed from the extended FCI, so it includes the additional entries the terminal will
         * send.
         */
        private final List<DolEntry> mPdol;

        AidData(byte[] aid, byte[] paymentFci, byte[] gpoResponse, byte[] cvrMaskAnd, byte[] declineConditions,
                byte[] declineConditionsOnPpms, List<DolEntry> additionalPdol) throws MChipProfileException {
            mAid = DsrpProfileData.mandatory(aid, ExtendedReasonCode.ERROR_MISSING_AID_IN_PROFILE);
            mGpoResponse = DsrpProfileData.mandatory(gpoResponse, ExtendedReasonCode.ERROR_MISSING_GPO_RESPONSE_IN_PROFILE);
            // Only checked for presence here; the stored FCI is the extended copy built below.
            DsrpProfileData.mandatory(paymentFci, ExtendedReasonCode.ERROR_MISSING_PAYMENT_FCI_IN_PROFILE);
            mCvrMaskAnd = DsrpProfileData.optional(cvrMaskAnd);
            mDeclineConditions = DsrpProfileData.optional(declineConditions);
            mDeclineConditionsOnPpms = DsrpProfileData.optional(declineConditionsOnPpms);
            try {
                TlvObject fci = extendDol(TlvObject.parseBytes(paymentFci), PDOL_TAG, additionalPdol);
                mPaymentFci = fci.getBytes();
                TlvObject pdol = find(fci, PDOL_TAG);
                // An FCI without a PDOL yields an empty list, and in that case extendDol has added
                // nothing to it either.
                mPdol = pdol != null ? DolParser.parseDol(pdol.getValue()) : new ArrayList<DolEntry>();
            } catch (InvalidTagException | InvalidLengthException | InvalidInputException e) {
                throw new MChipProfileException(ExtendedReasonCode.ERROR_PROFILE_HAS_INVALID_FCI_DATA, e.getMessage());
            }
            try {
                // The AIP is mandatory in the GPO response; a parse error and a missing tag 82
                // give the same reason code.
                TlvObject aip = find(TlvObject.parseBytes(gpoResponse), MChipByteArray.of((byte) 0x82));
                if (aip == null) {
                    throw new MChipProfileException(ExtendedReasonCode.ERROR_PROFILE_HAS_INVALID_GPO_DATA);
                }
                mAip = aip.getValue();
            } catch (InvalidTagException | InvalidLengthException | InvalidInputException e) {
                throw new MChipProfileException(ExtendedReasonCode.ERROR_PROFILE_HAS_INVALID_GPO_DATA, e.getMessage());
            }
        }

        public MChipByteArray getAid() {
            return mAid;
        }

        public MChipByteArray getPaymentFci() {
            return mPaymentFci;
        }

        public MChipByteArray getGpoResponse() {
            return mGpoResponse;
        }

        public MChipByteArray getAip() {
            return mAip;
        }

        public MChipByteArray getCvrMaskAnd() {
            return mCvrMaskAnd;
        }

        public MChipByteArray getDeclineConditions() {
            return mDeclineConditions;
        }

        public MChipByteArray getDeclineConditionsOnPpms() {
            return mDeclineConditionsOnPpms;
        }

        public List<DolEntry> getPdol() {
            return mPdol;
        }
    }
}
