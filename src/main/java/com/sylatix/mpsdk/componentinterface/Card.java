package com.sylatix.mpsdk.componentinterface;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;

import java.util.Iterator;

/**
 * A digitized card, as the wallet application sees it: its state and profile values, its PIN and
 * credential management requests, its transaction log and its remote and QR-code payments.
 */
public interface Card {

    CardState getCardState();

    String getCardId();

    String getDigitizedCardId();

    String getDisplayablePanDigits();

    ProfileVersion getVersion();

    /**
     * @return the request id of the change PIN request
     */
    String changePin(PinDataProvider pinDataProvider);

    /**
     * @return the request id of the set PIN request
     */
    String setPin(PinDataProvider pinDataProvider);

    /**
     * @return the request id of the replenish request
     */
    String replenishCredentials();

    void deleteTransactionCredentials();

    int getNumberOfAvailableCredentials();

    Iterator<TransactionLog> getTransactionLog();

    Iterator<String> getSupportedAids();

    WalletData getWalletDataForCard();

    void saveWalletDataForCard(WalletData walletData);

    boolean isContactlessSupported();

    boolean isDsrpSupported();

    boolean isQrcPaymentSupported();

    boolean isOnDeviceCvmSupported();

    DsrpTransactionOutcome processDsrpTransaction(DsrpTransactionContext dsrpTransactionContext);

    QrcTransactionOutcome processQrcTransaction(QrcTransactionContext qrcTransactionContext);

    void stopContactlessTransaction();

    CardCvmModel getCdCvmModel(PaymentContext paymentContext);

    CardUmdConfig getHostUmdConfig(PaymentContext paymentContext);

    CardholderValidator getCardholderValidator();

    int getCvmResetTimeout();

    int getDualTapResetTimeout();

    CardAccountType getAccountType();

    CardProductType getProductType();
}
