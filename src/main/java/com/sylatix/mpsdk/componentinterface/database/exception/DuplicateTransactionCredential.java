package com.sylatix.mpsdk.componentinterface.database.exception;

/**
 * Thrown when a card already has a transaction credential with the same application transaction
 * counter.
 */
public class DuplicateTransactionCredential extends LdeUncheckedException {

    public DuplicateTransactionCredential(String cardId, int atc, String message) {
        super(message + " (card " + cardId + ", ATC " + atc + ")");
    }
}
