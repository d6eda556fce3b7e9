package com.sylatix.mpsdk.componentinterface.crypto;

import java.security.GeneralSecurityException;

/**
 * Re-encrypts data from the current key to the alternate key during a key rollover.
 */
public interface KeyDataRollover {

    byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] data)
            throws GeneralSecurityException;
}
