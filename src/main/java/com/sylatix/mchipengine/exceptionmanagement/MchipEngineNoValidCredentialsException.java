/*
 * Checked exception outside the MChipEngineException hierarchy that always reports
 * NO_VALID_CREDENTIALS.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MchipEngineNoValidCredentialsException extends Exception {

    public ExtendedReasonCode getReasonCode() { return ExtendedReasonCode.NO_VALID_CREDENTIALS; }
}
