package com.sylatix.mpsdk.componentinterface;

/**
 * The form of the cryptogram of a remote payment.
 */
public enum RemoteCryptogramType {
    UCAF,
    DE55
}
