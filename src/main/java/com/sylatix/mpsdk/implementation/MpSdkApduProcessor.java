/*
 * Routes each contactless command APDU to the card chosen for the current transaction and returns
 * that card's response. The first APDU after a deactivation opens a transaction: it notifies the
 * listener, asks the provider for the active contactless card, then resets that card's transaction
 * cache and caches its credentials. When no card is available, or the card rejects contactless
 * payment, the reply is the 6985 status word. Responses to SELECT and READ RECORD are passed to
 * the listener, which may replace them. processOnDeactivated ends the transaction by clearing
 * mCurrentCard, so the next APDU starts a new one.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.apduprocessing.Iso7816;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommandApdu;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandApdu;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MpSdkApduProcessor implements ApduProcessor {

    private final ActiveCardProvider mActiveCardProvider;
    private final ApduListener mApduListener;
    private final CardManager mCardManager;

    /**
     * Null between transactions. It is set by the first APDU of a transaction and reset by
     * processOnDeactivated, so every APDU in between goes to the same card.
     */
    private CardInternal mCurrentCard = null;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MpSdkApduProcessor.class.getName());

    public MpSdkApduProcessor(ActiveCardProvider activeCardProvider, ApduListener apduListener, CardManager cardManager) {
        mActiveCardProvider = activeCardProvider;
        mApduListener = apduListener;
        mCardManager = cardManager;
    }

    @Override
    public byte[] processApdu(final byte[] cApdu) {
        mLogUtils.beginLog("processApdu");
        mLogUtils.debugLog("cApdu= " + Utils.fromByteArrayToHexString(cApdu));

        long startTime = System.currentTimeMillis();

        // No card selected yet: this APDU starts a new transaction
        if (mCurrentCard == null) {

            // If the provider returns no card, mCurrentCard stays null. Each following APDU then
            // repeats this start notification and the lookup.
            if (mApduListener != null) {
                mApduListener.onTransactionStarted();
            }

            mCurrentCard = (CardInternal) mActiveCardProvider.getActiveCard(PaymentContext.CONTACTLESS, mCardManager);
            if (mCurrentCard != null) {
                // This runs once per transaction, not once per APDU. The cache is reset first and
                // the credentials are cached after it.
                mCurrentCard.clearTransactionCache();
                mCurrentCard.cacheCredentialsForTransaction();
            }
        }

        if (mCurrentCard == null) {
            // SW 6985: conditions of use not satisfied
            return ByteArray.of('\u6985').getBytes();
        }

        byte[] responseApdu;

        try {
            responseApdu = mCurrentCard.processApdu(cApdu);
        } catch (ContactlessPaymentNotSupportedException e) {
            // The card stays selected for later APDUs. The listener is not called for this
            // command.
            return ByteArray.of('\u6985').getBytes();
        }

        // The listener can substitute its own response bytes. If it fails, the card's response is
        // kept.
        responseApdu = notifyApduListener(cApdu, responseApdu);

        mLogUtils.debugLog("APDU Processed in: %s ms", (System.currentTimeMillis() - startTime));
        mLogUtils.endLog("processApdu");
        return responseApdu;
    }

    @Override
    public void processOnDeactivated() {
        mLogUtils.beginLog("processOnDeactivated");
        if (mCurrentCard != null) {
            mCurrentCard.clearTransactionCache();
        }
        // This is cleared even when no card was set, so the next APDU always takes the
        // transaction-start path.
        mCurrentCard = null;
        mLogUtils.endLog("processOnDeactivated");
    }

    /**
     * Lets the listener rewrite the response to SELECT (given the response and the selected file
     * name) and READ RECORD (given the SFI, the record number and the response). Other commands,
     * including GET DATA, return the card's response unchanged. Any exception from parsing or from
     * the listener is swallowed, so the caller always gets a byte array.
     */
    private byte[] notifyApduListener(byte[] apdu, byte[] responseApdu) {
        mLogUtils.beginLog("notifyApduListener");
        mLogUtils.debugLog("apdu= " + Utils.fromByteArrayToHexString(apdu));
        mLogUtils.debugLog("responseApdu= " + Utils.fromByteArrayToHexString(responseApdu));

        byte[] modifiedResponseApdu = responseApdu;

        if (mApduListener != null) {

            try {
                switch (determineApduCommandType(apdu)) {
                    case READ_RECORD:
                        ReadRecordCommandApdu readRecordCommandApdu = new ReadRecordCommandApdu(apdu);
                        modifiedResponseApdu = mApduListener.onReadRecord(readRecordCommandApdu.getSfiNumber(), readRecordCommandApdu.getRecordNumber(), responseApdu);
                        break;
                    case SELECT:
                        SelectCommandApdu selectCommandApdu = new SelectCommandApdu(apdu);
                        modifiedResponseApdu = mApduListener.onSelectApdu(responseApdu, selectCommandApdu.getFileName().getBytes());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // On any failure the unmodified response is returned
            }

        }

        mLogUtils.debugLog("modifiedResponseApdu= " + Utils.fromByteArrayToHexString(modifiedResponseApdu));
        mLogUtils.endLog("notifyApduListener");

        return modifiedResponseApdu;

    }

    /**
     * Classifies an APDU by its INS byte alone. For example, an APDU whose INS byte is 0xB2 maps
     * to READ_RECORD, and 0x20 maps to UNKNOWN. An APDU too short to hold the INS byte throws
     * here, and the catch in notifyApduListener turns that into the unmodified response.
     */
    private ApduCommandType determineApduCommandType(byte[] apdu) {
        mLogUtils.beginLog("determineApduCommandType");
        mLogUtils.debugLog("apdu= " + Utils.fromByteArrayToHexString(apdu));

        byte instruction = apdu[Iso7816.INS_OFFSET];
        switch (instruction) {
            case (byte) 0xCA:
                mLogUtils.debugLog("GET_DATA");
                mLogUtils.endLog("determineApduCommandType");

                return ApduCommandType.GET_DATA;
            case (byte) 0xB2:
                mLogUtils.debugLog("READ_RECORD");
                mLogUtils.endLog("determineApduCommandType");

                return ApduCommandType.READ_RECORD;
            case (byte) 0xA4:
                mLogUtils.debugLog("SELECT");
                mLogUtils.endLog("determineApduCommandType");

                return ApduCommandType.SELECT;
            default:
                mLogUtils.debugLog("UNKNOWN");
                mLogUtils.endLog("determineApduCommandType");

                return ApduCommandType.UNKNOWN;
        }
    }

}
