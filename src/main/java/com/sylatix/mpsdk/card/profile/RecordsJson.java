package com.sylatix.mpsdk.card.profile;

/**
 * JSON form of a record of a provisioned profile. The SFI and the value are hex.
 */
public class RecordsJson {

    public int recordNumber;

    public String sfi;

    public String recordValue;
}
