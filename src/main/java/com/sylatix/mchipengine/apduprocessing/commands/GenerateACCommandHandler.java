/*
 * Answers GENERATE AC. It checks the command header and the transaction state, stores the CDOL1
 * data and runs the shared decide step, which chooses both the outcome and the cryptogram type. It
 * then selects valid or dummy credentials, which also fixes the ATC, and updates the CID and CVR.
 * The wallet crypto callback computes two application cryptograms, one with the MD key and one
 * with a UMD key chosen from the CDCVM result, and these are combined. The response TLVs are
 * assembled in a fixed order with either the cryptogram or the signed dynamic data in third place,
 * and finish reports the outcome before the success APDU is returned.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.cardprofile.ProfileCapabilities;
import com.sylatix.mchipengine.cryptogram.CryptogramGenerator;
import com.sylatix.mchipengine.emvtags.EmvOutputTagManager;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.exceptionmanagement.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GENERATE AC (80 AE), after GET PROCESSING OPTIONS on an AID with valid M/Chip data. P1 gives the
 * cryptogram type the terminal asks for (bits 8-7) and CDA (bit 5). A transaction that proceeds
 * gets an ARQC; otherwise an AAC with dummy credentials. The response is template 77 with the CID,
 * ATC, AC (or, with CDA, the signed dynamic application data), IAD and POS cardholder interaction
 * information.
 */
public class GenerateACCommandHandler extends TransactionCommandHandler {

    /**
     * Tag of the template that wraps every data object of a successful answer.
     */
    private static final MChipByteArray RESPONSE_TEMPLATE = MChipByteArray.of((byte) 0x77);
    /**
     * Tag that carries the combined cryptogram when CDA is not performed.
     */
    private static final MChipByteArray APPLICATION_CRYPTOGRAM = MChipByteArray.of("9F26");
    /**
     * Tag that takes the place of 9F26 when CDA is performed; see the P1 test further down.
     */
    private static final MChipByteArray SIGNED_DYNAMIC_APPLICATION_DATA = MChipByteArray.of("9F4B");

    static {
        // Registers one shared instance under the INS byte 0xAE when the class is initialised. The
        // handler has no instance fields, so all transaction state lives in the context.
        register(0xAE, new GenerateACCommandHandler());
    }

    @Override
    public MChipByteArray handle(byte[] apdu, ContactlessTransactionContext context) throws MChipEngineException {
        CommandApdu command = new CommandApdu(apdu);
        command.checkClass(0x80);
        // Only bits 8, 7 and 5 of P1 may be set, because P1 masked with 0x2F must give zero. Bits
        // 8 and 7 may not both be set, and P2 must be zero. For example, P1 0x90 passes with the
        // CDA bit set, while 0x20 and 0xC0 both fail.
        command.checkP1P2((command.getP1() & 0x2F) == 0 && (command.getP1() & 0xC0) != 0xC0 && command.getP2() == 0);
        ProfileCapabilities capabilities = context.getCardProfile().getCapabilities();
        // Validity comes from the capability flag of whichever AID the preceding SELECT chose.
        boolean isAidValid = context.isAlternateAidSelected() ? capabilities.isAlternateAidDataValid()
                : capabilities.isPrimaryAidDataValid();
        // GENERATE AC is refused unless GET PROCESSING OPTIONS has run and the selected AID's data
        // is valid.
        if (!context.isProcessingInitiated() || !isAidValid) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        ContactlessProfileData profile = context.getCardProfile().getContactlessData();
        // The data must match the CDOL1 related length exactly. With a 45-byte CDOL1 total, 44 or
        // 46 bytes are rejected as an incident before anything is stored.
        if (command.getData().getLength() != profile.getCdol1RelatedDataLength()) {
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_COMMAND_LENGTH);
        }
        // The CDOL1 values go into the input tag manager first, because decide and the assessments
        // it runs are given only the context.
        putDolData(context, profile.getCdol1(), command.getData());

        // The branches are tried in order, so a TRY_AGAIN or DECLINE advice wins over the
        // terminal's request. An ARQC is produced only when the advice is neither of these and the
        // P1 cryptogram bits differ from AAC; every other branch keeps the AAC default.
        Decision decision = decide(context);
        byte cryptogramType = CryptogramInformationData.AAC;
        TransactionOutcome outcome;
        if (decision.mAdvice == Advice.TRY_AGAIN) {
            outcome = TransactionOutcome.WALLET_ACTION_REQUIRED;
        } else if (decision.mAdvice == Advice.DECLINE) {
            outcome = TransactionOutcome.DECLINE_BY_CARD;
        } else if ((command.getP1() & 0xC0) == CryptogramInformationData.AAC) {
            outcome = TransactionOutcome.DECLINE_BY_TERMINAL;
        } else {
            cryptogramType = CryptogramInformationData.ARQC;
            outcome = TransactionOutcome.AUTHORIZE_ONLINE;
        }

        // Dummy credentials are used for every cryptogram type except ARQC. This call also stores
        // the ATC that the response and finish read later.
        CryptoContext cryptoContext = setCryptoContext(context, cryptogramType == CryptogramInformationData.ARQC);
        EmvOutputTagManager outputs = context.getEmvOutputTagManager();
        // The CID is reset and given the chosen type before its TLV is built below. The CVR,
        // created in decide, gets the same type and then the selected AID's AND mask.
        outputs.initializeCryptogramInformationData();
        outputs.getCryptogramInformationData().setCryptogramType(cryptogramType);
        outputs.getCardVerificationResultsModel().indicateCryptogramType(cryptogramType);
        outputs.getCardVerificationResultsModel().applyMask(context.getSelectedAid().getCvrMaskAnd());

        McbpCrypto2D crypto = context.getMcbpCrypto2D();
        CryptogramGenerator generator = context.getCryptogramGenerator();
        try {
            // One cryptogram input serves both keys, so both cryptograms are computed over the
            // same bytes.
            byte[] input = generator.buildCryptogramInput().getBytes();
            // The UMD key type depends on the CDCVM result from decide and on the profile's host
            // UMD configuration.
            KeyType umdKeyType = context.getExtendedInformationManager()
                    .getUmdKeyType(decision.mCdCvmResult, profile.getHostUmdConfig());
            // Each callback result passes through checked, so a null from either key ends
            // processing with PROCESSING_ERROR before the two are combined.
            MChipByteArray applicationCryptogram = CryptogramGenerator.combine(
                    checked(crypto.computeApplicationCryptogram(input, KeyType.MD)).getBytes(),
                    checked(crypto.computeApplicationCryptogram(input, umdKeyType)).getBytes());

            // The list order is CID, ATC, IAD, POS cardholder interaction information. Inserting
            // at index 2 below puts the cryptogram or the signed data between the ATC and the IAD.
            List<TlvObject> responseData = new ArrayList<>(Arrays.asList(
                    outputs.getCryptogramInformationData().toTlv(),
                    outputs.getApplicationTransactionCounter().toTlv(),
                    generator.buildIssuerApplicationData(profile.getIssuerApplicationData()).toTlv(),
                    outputs.getPosCardholderInteractionInformation().toTlv()));
            // CDA is performed only when P1 bit 5 (0x10) is set and an ARQC was chosen. An AAC
            // requested with the CDA bit still gets a plain 9F26.
            if ((command.getP1() & 0x10) != 0 && cryptogramType == CryptogramInformationData.ARQC) {
                // The hashed data is the CDOL1 data followed by the encoded CID, ATC, IAD and POS
                // information in list order. It is taken before the signed data is inserted.
                MChipByteArray hashedResponse = command.getData();
                for (TlvObject tlv : responseData) {
                    hashedResponse = hashedResponse.appendBytes(tlv.getBytes());
                }
                // The signed data covers the protected IDN, the cryptogram type, the combined
                // cryptogram, the PDOL data held by the context, the hashed data and the
                // terminal's unpredictable number. A null result fails through checked.
                responseData.add(2, new TlvObject(SIGNED_DYNAMIC_APPLICATION_DATA, checked(
                        crypto.computeSignedDynamicData(cryptoContext.getProtectedIdn(), cryptogramType,
                                applicationCryptogram.getBytes(), context.getPdolRelatedData().getBytes(),
                                hashedResponse.getBytes(), null,
                                context.getEmvInputTagManager().getUnpredictableNumberByte().getRawValue().getBytes()))));
            } else {
                responseData.add(2, new TlvObject(APPLICATION_CRYPTOGRAM, applicationCryptogram));
            }
            MChipByteArray response = new TlvObject(RESPONSE_TEMPLATE, responseData).getBytes();
            // finish runs only after the response is fully built, so a failure above leaves no log
            // and does not touch the previous tap context.
            finish(context, outcome, applicationCryptogram);
            return ResponseApduFactory.success(response);
        } catch (ModelNotFoundException e) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.MISSING_TERMINAL_DATA_ELEMENT);
        } catch (MchipCrtComponentMissingException e) {
            throw new MChipContactlessTransactionErrorException(e.getReasonCode());
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.ERROR_OUTPUT_DATA_IS_WRONG_LENGTH);
        }
    }
}
