package com.sylatix.mpsdk.componentinterface;

/**
 * The outcome of a QR-code payment.
 */
public interface QrcTransactionOutcome {

    Result getResult();

    /**
     * @return the output, or null when the result is not OK
     */
    QrcOutput getQrcOutputData();

    enum Result {
        OK,
        DECLINED,
        ERROR_INCOMPATIBLE_PROFILE,
        ERROR_INVALID_INPUT,
        ERROR_WRONG_STATE,
        INTERNAL_ERROR
    }
}
