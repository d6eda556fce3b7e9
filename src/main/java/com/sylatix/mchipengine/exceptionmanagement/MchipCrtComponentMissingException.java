/*
 * Checked exception outside the MChipEngineException hierarchy that always reports
 * COMMAND_INCOMPATIBLE.
 */
package com.sylatix.mchipengine.exceptionmanagement;

public class MchipCrtComponentMissingException extends Exception {

    public ExtendedReasonCode getReasonCode() { return ExtendedReasonCode.COMMAND_INCOMPATIBLE; }
}
