package com.sylatix.mpsdk.componentinterface;

/**
 * The outcome of a remote payment.
 */
public interface DsrpTransactionOutcome {

    Result getResult();

    /**
     * @return the output, or null when the result is not OK
     */
    DsrpOutputData getDsrpOutputData();

    enum Result {
        OK,
        DECLINED,
        ERROR_INCOMPATIBLE_PROFILE,
        ERROR_INVALID_INPUT,
        ERROR_WRONG_STATE,
        INTERNAL_ERROR
    }
}
