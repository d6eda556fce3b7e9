package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

/**
 * Kind of transaction, from the EMV transaction type (9C) and, for transit, the merchant category code.
 */
public enum RichTransactionType {
    PURCHASE,
    CASH,
    PURCHASE_WITH_CASHBACK,
    REFUND,
    TRANSIT,
    UNKNOWN
}
