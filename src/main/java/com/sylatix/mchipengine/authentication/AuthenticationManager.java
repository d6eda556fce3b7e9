package com.sylatix.mchipengine.authentication;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.cardprofile.CardProfile;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;

/**
 * Decides from the wallet's CD-CVM state whether the cardholder is verified, and counts the
 * transactions that proceed on one verification.
 */
public class AuthenticationManager {

    /** Time of the verification the counted transactions used, and how many used it. */
    private static long sTimeOfCountedAuthentication;
    private static int sTransactionsSinceAuthentication;

    private final WalletCdCvmManager mWalletCdCvmManager;
    private final MChipLogger mLogger = MChipLoggerInstance.getInstance();

    public AuthenticationManager(WalletCdCvmManager walletCdCvmManager, CardProfile cardProfile) {
        mWalletCdCvmManager = walletCdCvmManager;
    }

    /** Verified: CD-CVM is enabled, not blocked, and the wallet reports the user authenticated. */
    public boolean isCdCvmSuccessful() {
        return mWalletCdCvmManager.isCdCvmEnabled() && !mWalletCdCvmManager.isCdCvmBlocked()
                && mWalletCdCvmManager.isAuthenticated();
    }

    /** Called when a transaction proceeds; the count is logged with the verification it used. */
    public synchronized void updateTransactionCounter() {
        long timeOfLastAuthentication = mWalletCdCvmManager.getTimeOfLastAuthentication();
        if (timeOfLastAuthentication != sTimeOfCountedAuthentication) {
            sTimeOfCountedAuthentication = timeOfLastAuthentication;
            sTransactionsSinceAuthentication = 0;
        }
        sTransactionsSinceAuthentication++;
        mLogger.d("Transactions since the authentication at %s: %s", timeOfLastAuthentication,
                sTransactionsSinceAuthentication);
    }
}
