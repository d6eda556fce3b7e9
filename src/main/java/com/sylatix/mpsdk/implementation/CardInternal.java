package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;

/**
 * Card operations used inside the SDK: the APDU processor, the transaction credentials manager and
 * the contactless transaction listener work on the card through it.
 */
interface CardInternal extends Card {

    byte[] processApdu(byte[] apdu) throws ContactlessPaymentNotSupportedException;

    void cacheCredentialsForTransaction();

    void clearTransactionCache();

    SingleUseKey getNextAvailableSingleUseKey();

    void updateTransactionCredentialStatus(int atc, SingleUseKeyStatus.Status status);

    void addTransactionLog(TransactionLog log) throws InvalidInput;

    void enforceCredentialReplenishmentPolicy();
}
