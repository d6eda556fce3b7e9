package com.sylatix.mpsdk.componentinterface;

/**
 * Implemented by the wallet application: chooses the card that pays in the given context.
 */
public interface ActiveCardProvider {

    Card getActiveCard(PaymentContext paymentContext, CardManager cardManager);
}
