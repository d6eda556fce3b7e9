package com.sylatix.mpsdk.card.profile.sdk;

/**
 * Stored JSON form of a record of a card. The SFI and the value are hex.
 */
public class CardRecordsJson {

    public int recordNumber;

    public String sfi;

    public String recordValue;
}
