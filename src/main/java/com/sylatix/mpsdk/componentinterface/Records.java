package com.sylatix.mpsdk.componentinterface;

/**
 * A record the card answers to READ RECORD with.
 */
public interface Records {

    byte getRecordNumber();

    byte[] getSfi();

    byte[] getRecordValue();
}
