package com.sylatix.mpsdk.database.utils;

/**
 * <p>enum comprising all possible tamper states</p>
 */
public enum TamperState {
    /**
     * TAMPER_DETECTION_DISABLED is a separate value from NO_TAMPER_DETECTED, not an alias.
     */
    TAMPERED(),
    NO_TAMPER_DETECTED(),
    TAMPER_DETECTION_DISABLED();
}
