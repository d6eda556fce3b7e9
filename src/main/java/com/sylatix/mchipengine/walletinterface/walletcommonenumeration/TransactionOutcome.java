package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Result of a contactless transaction, as logged and reported to the wallet.
 */
public enum TransactionOutcome {
    AUTHORIZE_ONLINE,
    AUTHENTICATE_OFFLINE,
    DECLINE_BY_CARD,
    DECLINE_BY_TERMINAL,
    WALLET_ACTION_REQUIRED
}
