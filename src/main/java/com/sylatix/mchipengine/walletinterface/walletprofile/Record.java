package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * A record the terminal reads: SFI (1 to 30), record number and the whole 70 template.
 */
public interface Record {

    byte getRecordNumber();

    byte getSfi();

    byte[] getRecordValue();
}
