/*
 * Base for the engine's checked exceptions. Each instance stores either an ExtendedReasonCode or
 * an AbortReason, depending on the constructor used, and leaves the other field null. Subclasses
 * override the two throw methods to convert themselves into the wallet's InvalidProfileException
 * or TransactionDeclinedException. Callers can ask for an AbortReason in either case: when only a
 * reason code was stored, getAbortReason sorts it into a wallet-cancel, terminal or card category.
 */
package com.sylatix.mchipengine.exceptionmanagement;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;

/**
 * Base exception class of MChipEngine
 *
 */
public class MChipEngineException  extends Exception {

    /**
     * Set only by the ExtendedReasonCode constructors, so it stays null when the exception was
     * built from an AbortReason.
     */
    protected ExtendedReasonCode mReasonCode;
    /**
     * Set only by the AbortReason constructors, and checked first by getAbortReason so that an
     * explicit reason wins over any mapping.
     */
    protected AbortReason mAbortReason;

    /**
     * Without a message, the reason code's toString text becomes the exception message, so a null
     * code throws NullPointerException here.
     */
    public MChipEngineException(ExtendedReasonCode reasonCode) {
        super(reasonCode.toString());
        mReasonCode = reasonCode;
    }

    public MChipEngineException(ExtendedReasonCode reasonCode, String message) {
        super(message);
        mReasonCode = reasonCode;
    }

    /**
     * As with the reason-code constructor, the abort reason's toString text is used as the
     * message, and a null argument fails on toString.
     */
    public MChipEngineException(AbortReason abortReason) {
        super(abortReason.toString());
        mAbortReason = abortReason;
    }

    public MChipEngineException(AbortReason abortReason, String message) {
        super(message);
        mAbortReason = abortReason;
    }


    /**
     * Returns null for exceptions built from an AbortReason, because those constructors never set
     * this field.
     */
    public ExtendedReasonCode getReasonCode() {
        return mReasonCode;
    }

    /**
     * Convert exception to an InvalidProfileException; does nothing unless overridden
     * @throws InvalidProfileException when a subclass converts the exception
     */
    public void throwInitializationException() throws InvalidProfileException {
    }

    /**
     * Convert exception to a TransactionDeclinedException; does nothing unless overridden
     * @throws TransactionDeclinedException when a subclass converts the exception
     */
    public void throwTransactionException() throws TransactionDeclinedException {
    }



    /**
     * Returns the stored AbortReason if there is one, and otherwise maps the reason code. For
     * example, ERROR_MISSING_PAN gives CARD_ERROR, TRANSACTION_STOPPED_BY_WALLET gives
     * WALLET_CANCEL_REQUEST, and TERMINAL_INACTIVITY_TIMEOUT gives TERMINAL_ERROR.
     */
    public AbortReason getAbortReason() {
        if (mAbortReason != null) {
            return mAbortReason;
        }
        // Only the wallet-cancel and terminal groups change the outcome. Both card-error groups
        // return the same value as the fallback below, so a code not listed here also yields
        // CARD_ERROR.
        switch (mReasonCode) {
            case TRANSACTION_MANAGER_IS_BUSY:
            case ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS:
            case ERROR_MISSING_DRSP_PROFILE_DATA:
                // The busy, DSRP-unsupported and missing-DSRP-data codes are grouped with profile
                // faults as card-side errors.
                return AbortReason.CARD_ERROR;

            case TRANSACTION_STOPPED_BY_WALLET:
                return AbortReason.WALLET_CANCEL_REQUEST;

            case ERROR_NULL_DATA_SUPPLIED:
            case ERROR_MISSING_CDOL1_DATA:
            case ERROR_MISSING_UDOL_DATA:
            case ERROR_PROFILE_HAS_INVALID_FCI_DATA:

            case ERROR_EMPTY_CARD_PROFILE_PROVIDED:
            case ERROR_MISSING_PROFILE_CAPABILITIES:
            case ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS:
            case ERROR_MISSING_CONTACTLESS_PROFILE_DATA:
            case ERROR_MISSING_PRIMARY_AID_DATA_IN_PROFILE:
            case ERROR_MISSING_ALTERNATE_AID_DATA_IN_PROFILE:
            case ERROR_MISSING_AID_IN_PROFILE:
            case ERROR_MISSING_CVR_MASK_IN_PROFILE:
            case ERROR_MISSING_GPO_RESPONSE_IN_PROFILE:
            case ERROR_MISSING_PAYMENT_FCI_IN_PROFILE:
            case ERROR_MISSING_CURRENCY_CODE_IN_PROFILE:
            case ERROR_MISSING_TRACK_CONSTRUCTION_DATA:
            case ERROR_BADLY_FORMED_TRACK_CONSTRUCTION_DATA:
            case ERROR_MISSING_ICC_PRIVATE_KEY:
            case ERROR_MISSING_ISSUER_APPLICATION_DATA:
            case ERROR_MISSING_PPSE_FCI:
            case ERROR_MISSING_PIN_IV_CVC3_TRACK2:
            case ERROR_MISSING_PAN:
            case ERROR_MISSING_CARD_COUNTRY_CODE_PAN:
            case ERROR_MISSING_EXPIRATION_DATE:
            case ERROR_MISSING_TRACK2_EQUIVALENT_DATA:
            case ERROR_MISSING_AIP:
            case ERROR_MISSING_PAN_SEQUENCE_NUMBER:
            case ERROR_MISSING_DECLINE_CONDITIONS:
            case ERROR_MISSING_CARD_COUNTRY_CODE:
            case ERROR_MISSING_PAYMENT_ACCOUNT_REFERENCE:
            case ERROR_PROFILE_HAS_INVALID_GPO_DATA:
            case ERROR_MISSING_RECORD_DATA:
            case ERROR_NULL_COMMON_DATA_SUPPLIED:
            case ERROR_NULL_ALTERNATE_AID_SUPPLIED:
            case ERROR_MISSING_CDOL1_RELATED_LENGTH:
            case ERROR_ISSUER_APPLICATION_DATA_TOO_SHORT:
            case NO_VALID_CREDENTIALS:

                return AbortReason.CARD_ERROR;

            case TERMINAL_INACTIVITY_TIMEOUT:
            case WRONG_COMMAND_LENGTH:
            case ERROR_INVALID_APDU_CASE:
            case INSTRUCTION_CODE_NOT_SUPPORTED:
            case CLASS_NOT_SUPPORTED:
            case WRONG_P1P2_PARAMETERS:
            case INVALID_LC_BYTE:
            case INVALID_LE_BYTE:
            case INVALID_APDU_CASE:
            case FILE_NOT_FOUND:
            case CONDITIONS_OF_USE_NOT_SATISFIED:
            case ERROR_INPUT_TAG_IS_WRONG_LENGTH:
            case ERROR_OUTPUT_DATA_IS_WRONG_LENGTH:
            case MISSING_TERMINAL_DATA_ELEMENT:
            case TRANSACTION_NOT_ALLOWED_ON_OFFLINE_TERMINAL:
            case MISSING_TRANSACTION_OUTPUT_DATA:
            case MISSING_TRANSACTION_DATA_MANAGER:
            case INVALID_RECORD_NO:
            case RECORD_NOT_FOUND:
            case TRANSIT_IS_NOT_SUPPORTED:
            case COMMAND_INCOMPATIBLE:
            case TERMINAL_REQUESTED_DECLINE:
            case ERROR_NULL_PROFILE_SUPPLIED:
            case ATTEMPT_TO_SET_INVALID_CRYPTOGRAM_TYPE_IN_CVR:

                // These codes relate to the reader's commands or data, such as APDU format,
                // lengths, records and terminal decisions, and are reported as terminal-side
                // errors.
                return AbortReason.TERMINAL_ERROR;
        }
        return AbortReason.CARD_ERROR; // all remaining codes default to a card error
    }
}
