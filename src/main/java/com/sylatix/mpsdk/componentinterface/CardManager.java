package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;

import java.util.List;

/**
 * Manages the cards provisioned to the wallet and the wallet-level PIN. Each call is refused with
 * a RolloverInProgressException while a key rollover runs.
 */
public interface CardManager {

    List<Card> getAllCards() throws RolloverInProgressException;

    Card getCardById(String cardId) throws RolloverInProgressException;

    void activateCard(Card card) throws RolloverInProgressException;

    void suspendCard(Card card) throws RolloverInProgressException;

    /**
     * @return the request id of the delete request
     */
    String deleteCard(Card card) throws RolloverInProgressException;

    String setWalletPin(PinDataProvider pinDataProvider) throws RolloverInProgressException;

    String changeWalletPin(PinDataProvider pinDataProvider) throws RolloverInProgressException;

    void deleteAllTransactionCredentials() throws RolloverInProgressException;

    CredentialsReplenishmentPolicy getCredentialsReplenishmentPolicy();
}
