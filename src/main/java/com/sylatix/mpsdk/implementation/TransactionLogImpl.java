package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.QrcInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSONDeserializer;

/**
 * @exclude
 * <p>This class represents the transaction record as stored by MPSDK.</p>
 */
public class TransactionLogImpl
        implements TransactionLog {

    /**
     * Identifier returned by getCardId.
     */
    private final String mTokenUniqueReference;

    /**
     * Stored without a copy, so wipe() also zeroes the array the caller passed in.
     */
    private final byte[] mUnpredictableNumber; // Null for QRC and Contactless transactions

    /**
     * The data-based constructors set this to the time the record is built, in milliseconds since
     * the epoch. The parameter and deserialization constructors keep the supplied value.
     */
    private final long mDate;

    private final long mAmount;

    private final int mCurrencyCode;

    /**
     * Holds one of the FORMAT_ constants below, or 0 when getTransactionTechnology cannot classify
     * a contactless log.
     */
    private final byte mCryptogramFormat;
    public static final byte FORMAT_MCHIP = 1;
    public static final byte FORMAT_MAGSTRIPE = 2;
    public static final byte FORMAT_PPMC_DSRP_DE55 = 3;
    public static final byte FORMAT_PPMC_DSRP_UCAF = 4;
    public static final byte FORMAT_QRC = 5;
    public static final byte FORMAT_FAILED = 6;

    /**
     * Like the unpredictable number, this is the caller's array and is zeroed in place by wipe().
     */
    private final byte[] mTransactionId;

    private static LogUtils sLogUtils = LogUtils.getInstance("SDK | " + TransactionLogImpl.class.getName());

    /**
     * Constructor of the TransactionLogImpl class from a DsrpInputData object.
     *
     * @param tokenUniqueReference the token unique reference
     * @param dataIn               the input data for the DSRP transaction
     * @param transactionId        the transaction Id
     */
    public TransactionLogImpl(final String tokenUniqueReference, final DsrpInputData dataIn,
                              byte[] transactionId) {
        sLogUtils.beginLog("TransactionLogImpl for DSRP");
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = dataIn.getUnpredictableNumber();
        mDate = System.currentTimeMillis();
        // The amount bytes are read as one unsigned big-endian hex number, so {0x01, 0x00} gives
        // "0100", which is 256. More than 63 significant bits throws NumberFormatException.
        mAmount = Long.valueOf(ByteArray.of(dataIn.getAmount()).toHexString(), 16);
        mCurrencyCode = Integer.valueOf(ByteArray.of(dataIn.getCurrencyCode()).toHexString(), 16);
        // Any cryptogram type other than UCAF is logged as DE55.
        switch (dataIn.getCryptogramType()) {
            case DE55:
                mCryptogramFormat = FORMAT_PPMC_DSRP_DE55;
                sLogUtils.debugLog("CryptogramFormat: FORMAT_PPMC_DSRP_DE55");
                break;
            case UCAF:
                mCryptogramFormat = FORMAT_PPMC_DSRP_UCAF;
                sLogUtils.debugLog("CryptogramFormat: FORMAT_PPMC_DSRP_UCAF");
                break;
            default:
                mCryptogramFormat = FORMAT_PPMC_DSRP_DE55;
                sLogUtils.debugLog("Incorrect Cryptogram format, returning default value. " +
                        "CryptogramFormat: FORMAT_PPMC_DSRP_DE55");
                break;
        }

        mTransactionId = transactionId;
        sLogUtils.endLog("TransactionLogImpl for DSRP");
    }

    /**
     * Constructor of the TransactionLogImpl class from a QrcInputData object.
     *
     * @param tokenUniqueReference the token unique reference
     * @param dataIn               the input data for the QR transaction
     * @param transactionId        the transaction Id
     */
    public TransactionLogImpl(final String tokenUniqueReference, final QrcInputData dataIn,
                              byte[] transactionId) {
        sLogUtils.beginLog("TransactionLogImpl for QRC");
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = null;
        mDate = System.currentTimeMillis();
        // A null dataIn, amount or currency code records 0 instead of throwing.
        mAmount = (null != dataIn && null != dataIn.getAmount()) ? Long.valueOf(ByteArray.of(dataIn.getAmount()).toHexString(), 16) : 0;
        mCurrencyCode = (null != dataIn && null != dataIn.getCurrencyCode()) ? Integer.valueOf(ByteArray.of(dataIn.getCurrencyCode()).toHexString(), 16) : 0;
        mCryptogramFormat = FORMAT_QRC;
        mTransactionId = transactionId;
        sLogUtils.endLog("TransactionLogImpl for QRC");
    }

    /**
     * Constructor of the TransactionLogImpl class from a contactless log.
     *
     * @param tokenUniqueReference the token unique reference
     * @param dataIn               the data from the contactless log
     */
    public TransactionLogImpl(final String tokenUniqueReference, final ContactlessLog dataIn) {
        sLogUtils.beginLog("TransactionLogImpl for Contactless");
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = null;
        mDate = System.currentTimeMillis();
        // The hex string is parsed as decimal, so each byte is read as two BCD digits: {0x00,
        // 0x12, 0x34} gives "001234", which is 1234. A nibble from A to F throws
        // NumberFormatException.
        mAmount = Long.valueOf(ByteArray
                .of(dataIn.getTransactionInformation().getAuthorizedAmount()).toHexString());
        // This uses the same BCD reading as the amount, so {0x09, 0x78} gives 978.
        mCurrencyCode = Integer.valueOf(ByteArray
                .of(dataIn.getTransactionInformation().getCurrencyCode()).toHexString(), 10);
        // The mapping is done after dataIn has already been dereferenced above, so its null check
        // only covers missing terminal information, technology or outcome.
        mCryptogramFormat = getTransactionTechnology(dataIn);
        mTransactionId = dataIn.getTransactionId();
        sLogUtils.endLog("TransactionLogImpl for Contactless");
    }

    /**
     * Constructor of the TransactionLogImpl class from parameters.
     *
     * @param tokenUniqueReference the wallet payment instrument
     * @param unpredictableNumber  the UN
     * @param date                 the time
     * @param amount               the amount
     * @param currencyCode         the currency code
     * @param cryptogramFormat     the cryptogram format
     * @param transactionId        the transaction identifier
     */
    public TransactionLogImpl(final String tokenUniqueReference, final byte[] unpredictableNumber,
                              final long date, final long amount, final int currencyCode,
                              final byte cryptogramFormat, final byte[] transactionId) {
        // The arrays are kept by reference, not copied.
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = unpredictableNumber;
        mDate = date;
        mAmount = amount;
        mCurrencyCode = currencyCode;
        mCryptogramFormat = cryptogramFormat;
        mTransactionId = transactionId;
    }

    /**
     * Returns the transaction technology value, from the given data.
     *
     * @param contactlessLog the data from the contactless log
     * @return -- the transaction technology value
     */
    private static byte getTransactionTechnology(final ContactlessLog contactlessLog) {
        sLogUtils.beginLog("getTransactionTechnology");
        if (contactlessLog == null) {
            sLogUtils.debugLog("contactlessLog == null, returning 0");
            sLogUtils.endLog("getTransactionTechnology");
            return 0;
        }

        final TerminalInformation terminalInfo = contactlessLog.getTerminalInformation();
        if (terminalInfo == null) {
            sLogUtils.debugLog("terminalInfo == null, returning 0");
            sLogUtils.endLog("getTransactionTechnology");
            return 0;
        }

        final TerminalTechnology terminalTechnology = terminalInfo.getTerminalTechnology();
        final TransactionOutcome transactionOutcome = contactlessLog.getTransactionOutcome();

        if (terminalTechnology == null || transactionOutcome == null) {
            sLogUtils.debugLog("terminalTechnology == null OR"
                    + " transactionOutcome == null, returning 0");
            sLogUtils.endLog("getTransactionTechnology");
            return 0;
        }

        byte result;
        // The outcome is checked first. Only an online authorization yields a technology-specific
        // format, and the listed non-online outcomes are all recorded as FORMAT_FAILED regardless
        // of technology.
        switch (transactionOutcome) {
            case AUTHORIZE_ONLINE:
                switch (terminalTechnology) {
                    case CONTACTLESS_EMV:
                        result = FORMAT_MCHIP;
                        sLogUtils.debugLog("CONTACTLESS_EMV");
                        sLogUtils.endLog("getTransactionTechnology");
                        return result;
                    case CONTACTLESS_MAGSTRIPE:
                        result = FORMAT_MAGSTRIPE;
                        sLogUtils.debugLog("CONTACTLESS_MAGSTRIPE");
                        sLogUtils.endLog("getTransactionTechnology");
                        return result;
                    default:
                        return 0;
                }
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
            case WALLET_ACTION_REQUIRED:
                result = FORMAT_FAILED;
                sLogUtils.debugLog("FORMAT_FAILED");
                sLogUtils.endLog("getTransactionTechnology");
                return result;
            default:
                return 0;
        }
    }

    /**
     * Gets the data format to use for the transaction cryptogram generation.
     *
     * @return -- the data format to use for the transaction cryptogram generation
     */
    @Override
    public byte getCryptogramFormat() {
        sLogUtils.beginLog("getCryptogramFormat");
        sLogUtils.debugLog("mCryptogramFormat= "
                + Utils.fromByteArrayToHexString(new byte[]{mCryptogramFormat}));
        sLogUtils.endLog("getCryptogramFormat");
        return mCryptogramFormat;
    }

    /**
     * Gets the date of the transaction, in milliseconds since January 1, 1970.
     *
     * @return -- the date in milliseconds
     */
    @Override
    public long getDate() {
        sLogUtils.beginLog("getDate");
        sLogUtils.debugLog("Date= " + mDate);
        sLogUtils.endLog("getDate");
        return mDate;
    }

    /**
     * Gets the transaction amount.
     *
     * @return -- the transaction amount
     */
    @Override
    public long getAmount() {
        sLogUtils.beginLog("getAmount");
        sLogUtils.debugLog("Amount " + mAmount);
        sLogUtils.endLog("getAmount");
        return mAmount;
    }

    /**
     * Gets the transaction currency code.
     *
     * @return -- the transaction currency code
     */
    @Override
    public int getCurrencyCode() {
        sLogUtils.beginLog("getCurrencyCode");
        sLogUtils.debugLog("CurrencyCode= " + mCurrencyCode);
        sLogUtils.endLog("getCurrencyCode");
        return mCurrencyCode;
    }

    /**
     * Gets the payment instrument identifier.
     *
     * @return -- the payment instrument identifier
     */
    @Override
    public String getCardId() {
        sLogUtils.beginLog("getCardId");
        sLogUtils.debugLog("TokenUniqueReference= " + mTokenUniqueReference);
        sLogUtils.endLog("getCardId");
        return mTokenUniqueReference;
    }

    /**
     * Gets the unpredictable number.
     *
     * @return -- the unpredictable number
     */
    @Override
    public byte[] getUnpredictableNumber() {
        // This returns the stored array itself, so a later wipe() also zeroes what the caller
        // received.
        sLogUtils.beginLog("getUnpredictableNumber");
        byte[] un = null == mUnpredictableNumber ? null : mUnpredictableNumber;
        sLogUtils.debugLog("UnpredictableNumber= " + Utils.fromByteArrayToHexString(un));
        sLogUtils.endLog("getUnpredictableNumber");
        return un;
    }

    /**
     * Gets the transaction identifier.
     *
     * @return -- the transaction identifier
     */
    @Override
    public byte[] getTransactionId() {
        // This is the stored array, not a copy, so it is affected by wipe().
        sLogUtils.beginLog("getTransactionId");
        byte[] transactionId = null == mTransactionId ? null : mTransactionId;
        sLogUtils.debugLog("TransactionId= " + Utils.fromByteArrayToHexString(transactionId));
        sLogUtils.endLog("getTransactionId");
        return transactionId;
    }

    /**
     * Zeroise the content.
     */
    public void wipe() {
        sLogUtils.beginLog("wipe");
        Utils.clearByteArray(mTransactionId);
        Utils.clearByteArray(mUnpredictableNumber);
        sLogUtils.endLog("wipe");
    }

    /**
     * Returns the TransactionLog from the serialized transaction log.
     *
     * @param serializedTransactionLog the serialized transaction log
     * @return The transaction log
     */
    public static TransactionLog fromValue(final byte[] serializedTransactionLog) {
        sLogUtils.beginLog("fromValue");
        // This uses the platform default charset, matching the getBytes() call in serialize. Both
        // ends must run with the same default for the round trip to hold.
        String log = new String(serializedTransactionLog);
        sLogUtils.debugLog("serializedTransactionLog= " + log);
        TransactionLogJson json = new JSONDeserializer<TransactionLogJson>()
                .deserialize(log, TransactionLogJson.class);
        // A missing unpredictable number becomes an empty array rather than null. A QRC or
        // contactless record read back this way therefore differs from the one that was written.
        // The transaction id is not null-checked.
        TransactionLogImpl t = new TransactionLogImpl(json.getTokenUniqueReference(),
                null == json.getUnpredictableNumber() ? new byte[]{}
                        : ByteArray.of(json.getUnpredictableNumber()).getBytes(),
                json.getDate(), json.getAmount(), json.getCurrencyCode(),
                json.getCryptogramFormat(), ByteArray.of(json.getTransactionId()).getBytes());
        sLogUtils.endLog("fromValue");
        return t;
    }

    /**
     * Serializes a transaction log.
     *
     * @param transactionLog the transaction log to serialize
     * @return The serialized transaction log
     */
    public static byte[] serialize(final TransactionLog transactionLog) {
        // This accepts any TransactionLog and reads only its interface getters, so the getters'
        // debug logging runs for every field.
        sLogUtils.beginLog("serialize");
        TransactionLogJson toBeSerialized = new TransactionLogJson(transactionLog.getCardId(),
                transactionLog.getUnpredictableNumber(),
                transactionLog.getDate(), transactionLog.getAmount(),
                transactionLog.getCurrencyCode(), transactionLog.getCryptogramFormat(),
                transactionLog.getTransactionId());
        JsonUtils<TransactionLogJson> jsonUtils = new JsonUtils<>(TransactionLogJson.class);
        String tl = jsonUtils.toJsonString(toBeSerialized);
        sLogUtils.debugLog("serialize log= " + tl);
        sLogUtils.endLog("serialize");
        // The default charset is used here, the same one fromValue uses to decode.
        return tl.getBytes();
    }
}
