package com.sylatix.upgrade.profile;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

/**
 * Card risk management data of a 1.0.x card profile.
 */
public class CardRiskManagementData {

    public ByteArray additionalCheckTable;
    public ByteArray crmCountryCode;

    public ByteArray getAdditionalCheckTable() {
        return additionalCheckTable;
    }

    public ByteArray getCrmCountryCode() {
        return crmCountryCode;
    }
}
