/*
 * Runs a contactless transaction APDU by APDU. The first command after a deactivation signals the
 * listener, picks the active contactless card and calls finishTransaction on it. Every command
 * then goes to that card, and the listener may replace SELECT and READ RECORD responses.
 * processOnDeactivated clears the card, so the next command starts a new transaction. When no card
 * is available or the card rejects contactless payment, the reply is status word 6985.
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
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MpSdkApduProcessor implements ApduProcessor {

    private final ActiveCardProvider mActiveCardProvider;
    private final ApduListener mApduListener;
    /**
     * Null outside a transaction; set by the first APDU and kept for every later APDU until
     * processOnDeactivated.
     */
    private InternalCard mCurrentCard = null;
    private final CardManager mCardManager;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MpSdkApduProcessor.class.getName());

    public MpSdkApduProcessor(final ActiveCardProvider activeCardProvider,
                              final ApduListener apduListener, final CardManager cardManager) {
        mActiveCardProvider = activeCardProvider;
        mApduListener = apduListener;
        mCardManager = cardManager;
    }

    @Override
    public byte[] processApdu(byte[] apdu) {
        if (mCurrentCard == null) {
            // beginning of a new contactless transaction
            if (mApduListener != null) {
                mApduListener.onTransactionStarted();
            }
            mCurrentCard = (InternalCard) mActiveCardProvider.getActiveCard(PaymentContext.CONTACTLESS, mCardManager);
            if (mCurrentCard != null) {
                // Runs once per transaction, on the freshly chosen card, before its first command
                // is processed.
                mCurrentCard.finishTransaction();
            }
        }
        // If the provider returned null, the field stays null, so the next APDU calls
        // onTransactionStarted and queries the provider again.
        if (mCurrentCard == null) {
            // currently no card selected for contactless payment: conditions of use not satisfied
            return ByteArray.of((char) 0x6985).getBytes();
        }

        byte[] rApdu;
        try {
            rApdu = mCurrentCard.processCommand(apdu);
        } catch (ContactlessPaymentNotSupportedException e) {
            // A card that refuses contactless payment gets the same 6985 reply, and the listener
            // is not consulted for it.
            return ByteArray.of((char) 0x6985).getBytes();
        }
        byte[] modifiedRapdu = notifyApduListener(apdu, rApdu);
        return modifiedRapdu;
    }

    @Override
    public void processOnDeactivated() {
        mCurrentCard = null;
    }

    /**
     * Lets the APDU listener modify the response to SELECT and READ RECORD commands.
     */
    private byte[] notifyApduListener(byte[] cApdu, byte[] rApdu) {
        byte[] modifiedResponseApdu = rApdu;

        if (mApduListener != null) {
            try {
                // GET_DATA and UNKNOWN match no case, so those responses pass through unchanged.
                switch (determineApduCommandType(cApdu)) {
                    case READ_RECORD:
                        ReadRecordCommandApdu readRecordCmdApdu = new ReadRecordCommandApdu(
                                cApdu);
                        modifiedResponseApdu = mApduListener.onReadRecord(readRecordCmdApdu.getSfiNumber(),
                                readRecordCmdApdu.getRecordNumber(), rApdu);
                        break;
                    case SELECT:
                        final SelectCommandApdu selCmdApdu = new SelectCommandApdu(
                                cApdu);
                        modifiedResponseApdu = mApduListener.onSelectApdu(rApdu,
                                selCmdApdu.getFileName().getBytes());
                        break;
                }
            } catch (Exception ignored) {
                // ignore this - just return the real response in any case
            }
        }

        return modifiedResponseApdu;
    }

    /**
     * Maps the INS byte of a command APDU to its command type.
     */
    private ApduCommandType determineApduCommandType(byte[] apdu) {
        // The instruction byte decides the type, using the ISO 7816 codes. An APDU too short to
        // hold that byte throws here, and the caller's catch then returns the card's response
        // unchanged.
        switch (apdu[Iso7816.INS_OFFSET]) {
            case (byte) 0xA4:
                return ApduCommandType.SELECT;
            case (byte) 0xB2:
                return ApduCommandType.READ_RECORD;
            case (byte) 0xCA:
                return ApduCommandType.GET_DATA;
            default:
                return ApduCommandType.UNKNOWN;
        }
    }
}
