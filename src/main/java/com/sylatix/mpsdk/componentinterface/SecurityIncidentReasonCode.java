package com.sylatix.mpsdk.componentinterface;

/**
 * The kind of a security incident.
 */
public enum SecurityIncidentReasonCode {
    DATABASE_TAMPER_DETECTED
}
