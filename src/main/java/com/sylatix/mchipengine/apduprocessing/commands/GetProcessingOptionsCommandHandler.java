/*
 * Handles GET PROCESSING OPTIONS. It checks that an AID is selected and that processing has not
 * yet started, then parses the data as one 83 template. The template value is split by the AID's
 * PDOL into input tag models, the AID's AIP is recorded in the output tags, and processing is
 * marked as initiated together with the PDOL value. The answer is the GPO response stored for the
 * AID; GENERATE AC and READ RECORD check the initiated flag set here.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ResponseApduFactory;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.cardprofile.ContactlessProfileData;
import com.sylatix.mchipengine.emvtags.DolParser;
import com.sylatix.mchipengine.emvtags.TlvObject;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.exceptionmanagement.ExtendedReasonCode;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionErrorException;
import com.sylatix.mchipengine.exceptionmanagement.MChipContactlessTransactionIncidentException;
import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * GET PROCESSING OPTIONS (80 A8 00 00), once after the SELECT of an AID: takes the PDOL data
 * (template 83) and answers with the AID's GPO response.
 */
public class GetProcessingOptionsCommandHandler extends CommandHandler {

    /**
     * Tag that must wrap the PDOL data in the command.
     */
    private static final MChipByteArray COMMAND_TEMPLATE = MChipByteArray.of((byte) 0x83);

    static {
        register(0xA8, new GetProcessingOptionsCommandHandler());
    }

    /**
     * A null selected AID, as left by a PPSE SELECT, is refused as an error rather than an
     * incident. So is a second GPO while processing is already initiated.
     */
    @Override
    public MChipByteArray handle(byte[] apdu, ContactlessTransactionContext context) throws MChipEngineException {
        CommandApdu command = new CommandApdu(apdu);
        command.checkClass(0x80);
        command.checkP1P2(command.getP1() == 0 && command.getP2() == 0);
        ContactlessProfileData.AidData aid = context.getSelectedAid();
        if (aid == null || context.isProcessingInitiated()) {
            throw new MChipContactlessTransactionErrorException(ExtendedReasonCode.CONDITIONS_OF_USE_NOT_SATISFIED);
        }
        try {
            // The whole data field is parsed as a single TLV. A wrong tag is thrown as
            // InvalidTagException so that it takes the same incident path below.
            TlvObject pdolData = TlvObject.parseBytes(command.getData().getBytes());
            if (!pdolData.getTag().equals(COMMAND_TEMPLATE)) {
                throw new InvalidTagException();
            }
            // Each PDOL entry is cut from the template value in PDOL order.
            for (TlvObject tlv : DolParser.split(aid.getPdol(), pdolData.getValue())) {
                context.getEmvInputTagManager().addModel(tlv);
            }
            context.getEmvOutputTagManager().addModel(
                    new TlvObject(GetProcessingOptionsResponseApdu.APPLICATION_INTERCHANGE_PROFILE_AIP, aid.getAip()));
            // This is set last, so a parse failure leaves processing not initiated and a corrected
            // GPO can still be accepted.
            context.setProcessingInitiated(pdolData.getValue());
        } catch (InvalidLengthException | InvalidTagException | InvalidInputException e) {
            // Every parse or tag failure becomes WRONG_COMMAND_LENGTH and keeps the parser's
            // message.
            throw new MChipContactlessTransactionIncidentException(ExtendedReasonCode.WRONG_COMMAND_LENGTH,
                    e.getMessage());
        }
        // The stored GPO response is returned unchanged; the AIP placed in the output tags above
        // is not used to build it.
        return ResponseApduFactory.success(aid.getGpoResponse());
    }
}
