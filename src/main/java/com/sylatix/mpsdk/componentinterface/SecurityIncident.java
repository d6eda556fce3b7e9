package com.sylatix.mpsdk.componentinterface;

/**
 * A security incident the SDK detected.
 */
public interface SecurityIncident {

    SecurityIncidentReasonCode getReasonCode();

    String getReason();
}
