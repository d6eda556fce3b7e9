/*
 * Answers the magstripe-mode checksum command. After checking the header, that processing has been
 * initiated and that the profile has valid magstripe data, it stores the UDOL data, asks for a
 * decision and computes a two-byte CVC3 from two MAC results. The outcome follows the decision's
 * advice. The response carries the CVC3 under both track tags with the ATC and the POS cardholder
 * interaction information. EMV tag handling failures become transaction errors with a reason code.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;

import java.util.Arrays;

/**
 * COMPUTE CRYPTOGRAPHIC CHECKSUM (80 2A 8E 80), the magstripe-mode transaction, after GET
 * PROCESSING OPTIONS on a card with valid magstripe data. The UDOL data gives the numeric
 * unpredictable number (9F6A). The CVC3 is computed on IV CVC3 track 2 | UN | ATC (8 bytes): its
 * first byte is the last byte of the MD result, its second the last byte of the UMD result. The
 * response is template 77 with the CVC3 for track 2 (9F61) and track 1 (9F60), the ATC and the POS
 * cardholder interaction information.
 */
public class ComputeCryptographicChecksumCommandHandler extends TransactionCommandHandler {

    private static final MChipByteArray RESPONSE_TEMPLATE = MChipByteArray.of((byte) 0x77);
    private static final MChipByteArray CVC3_TRACK2 = MChipByteArray.of("9F61");
    private static final MChipByteArray CVC3_TRACK1 = MChipByteArray.of("9F60");

    static {
        // Registered for instruction 2A when the class is initialised; until then forInstruction
        // returns null for it.
        register(0x2A, new ComputeCryptographicChecksumCommandHandler());
    }

    @Override
    public MChipByteArray handle(byte[] apdu, ContactlessTransactionContext context) throws MChipEngineException {
        CommandApdu command = new CommandApdu(apdu);
        command.checkClass(0x80);
        command.checkP1P2(command.getP1() == (byte) 0x8E && command.getP2() == (byte) 0x80);
        // Refused with CONDITIONS_OF_USE_NOT_SATISFIED, which maps to 6985, unless processing has
        // been initiated.
        if (!context.isProcessingInitiated()) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        if (!context.getCardProfile().getCapabilities().isMagstripeDataValid()) {
            throw new MChipContactlessTransactionErrorException(
                    ExtendedReasonCode.ERROR_PROFILE_DOES_NOT_SUPPORT_MAGSTRIPE_TRANSACTIONS);
        }
        ContactlessProfileData profile = context.getCardProfile().getContactlessData();
        context.setMagstripe(true);
        putDolData(context, profile.getUdol(), command.getData());

        Decision decision = decide(context);
        TransactionOutcome outcome = decision.mAdvice == Advice.PROCEED ? TransactionOutcome.AUTHORIZE_ONLINE
                : decision.mAdvice == Advice.TRY_AGAIN ? TransactionOutcome.WALLET_ACTION_REQUIRED
                : TransactionOutcome.DECLINE_BY_CARD;
        // The crypto context is set from whether the advice was PROCEED, before any CVC3 is
        // computed.
        setCryptoContext(context, decision.mAdvice == Advice.PROCEED);
        EmvOutputTagManager outputs = context.getEmvOutputTagManager();
        McbpCrypto2D crypto = context.getMcbpCrypto2D();
        try {
            // The unpredictable number is read only after putDolData has handled the command data
            // through the UDOL.
            byte[] input = profile.getPinIvCvc3Track2()
                    .appendBytes(context.getEmvInputTagManager().getUnpredictableNumberLong().getRawValue())
                    .appendBytes(outputs.getApplicationTransactionCounter().getValue()).getBytes();
            // The UMD key type depends on the decision's CDCVM result and the profile's host UMD
            // configuration, while the MD result always uses KeyType.MD.
            KeyType umdKeyType = context.getExtendedInformationManager()
                    .getUmdKeyType(decision.mCdCvmResult, profile.getHostUmdConfig());
            MChipByteArray md = checked(crypto.computeCvc3(input, KeyType.MD));
            MChipByteArray umd = checked(crypto.computeCvc3(input, umdKeyType));
            // Keeps only the last byte of each result: an MD ending in 3C and a UMD ending in 9A
            // give the CVC3 3C9A.
            MChipByteArray cvc3 = MChipByteArray.of(new byte[]{md.getByte(md.getLength() - 1),
                    umd.getByte(umd.getLength() - 1)});
            // Both track tags carry the same two CVC3 bytes, inside template 77.
            MChipByteArray response = new TlvObject(RESPONSE_TEMPLATE, Arrays.asList(
                    new TlvObject(CVC3_TRACK2, cvc3),
                    new TlvObject(CVC3_TRACK1, cvc3),
                    outputs.getApplicationTransactionCounter().toTlv(),
                    outputs.getPosCardholderInteractionInformation().toTlv())).getBytes();
            // Reached for every advice, so a declined or wallet-action outcome still gets a 9000
            // response with a CVC3.
            finish(context, outcome, cvc3);
            return ResponseApduFactory.success(response);
        } catch (ModelNotFoundException e) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.MISSING_TERMINAL_DATA_ELEMENT);
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.ERROR_OUTPUT_DATA_IS_WRONG_LENGTH);
        }
    }
}
