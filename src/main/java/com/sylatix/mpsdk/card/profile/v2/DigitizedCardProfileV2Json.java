package com.sylatix.mpsdk.card.profile.v2;

import com.sylatix.mpsdk.card.profile.DigitizedCardProfile;
import com.sylatix.mpsdk.card.profile.sdk.CardDsrpDataJson;
import com.sylatix.mpsdk.card.profile.sdk.CardWalletRelatedDataJson;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;

/**
 * JSON form of a version 2 card profile, as the remote management server provisions it. Byte
 * values are hex; the account and product types, like the wallet and remote payment data, carry
 * constant names as the stored card does.
 */
public class DigitizedCardProfileV2Json implements DigitizedCardProfile {

    public String digitizedCardId;

    public String pan;

    public String cardCountryCode;

    public String accountType;

    public String productType;

    public boolean isTransactionIdRequired;

    public CardWalletRelatedDataJson walletRelatedData;

    public ContactlessPaymentDataV2Json contactlessPaymentData;

    public CardDsrpDataJson dsrpData;

    @Override
    public ProfileVersion getProfileVersion() {
        return ProfileVersion.V2;
    }
}
