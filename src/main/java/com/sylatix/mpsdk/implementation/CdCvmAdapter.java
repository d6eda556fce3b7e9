/*
 * Answers the engine's CDCVM questions by forwarding each one to a CdCvmStatusProvider, adding no
 * logic or state of its own.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class CdCvmAdapter implements WalletCdCvmManager {

    LogUtils log = LogUtils.getInstance("SDK | " + CdCvmAdapter.class.getName());

    private final Card card;

    private final CdCvmStatusProvider cdCvmStatusProvider;

    public CdCvmAdapter(CdCvmStatusProvider cdCvmStatusProvider, Card card) {
        this.cdCvmStatusProvider = cdCvmStatusProvider;
        this.card = card;
    }

    @Override
    public boolean isCdCvmEnabled() {
        return cdCvmStatusProvider.isCdCvmEnabled();
    }

    /**
     * Only this query passes the card, so authentication status is checked per card while the
     * enabled, blocked and timestamp queries are not.
     */
    @Override
    public boolean isAuthenticated() {
        return cdCvmStatusProvider.isCdCvmSuccessful(card);
    }

    @Override
    public long getTimeOfLastAuthentication() {
        return cdCvmStatusProvider.getTimeOfLastSuccessfulCdCvm();
    }

    @Override
    public boolean isCdCvmBlocked() {
        return cdCvmStatusProvider.isCdCvmBlocked();
    }

}
