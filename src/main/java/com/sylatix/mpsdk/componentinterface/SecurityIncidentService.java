package com.sylatix.mpsdk.componentinterface;

/**
 * Implemented by the wallet application: told of each security incident the SDK detects. The
 * database checks its data for tampering only when one is given.
 */
public interface SecurityIncidentService {

    void onSecurityIncident(SecurityIncident securityIncident);
}
