/*
 * Gives the engine the card values that do not depend on the payment channel, kept apart from the
 * contactless, DSRP and QR-code data of the profile.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;

/**
 * Card data shared by every channel.
 */
public interface CommonData {

    byte[] getCardCountryCode();

    byte[] getPan();

    AccountType getAccountType();

    ProductType getProductType();

    boolean isTransactionIdRequired();
}
