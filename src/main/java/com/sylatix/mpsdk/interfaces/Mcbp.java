/*
 * Gives the wallet application access to the started SDK: its APDU processor, card manager,
 * security services, remote communication manager and management helper, together with a mobile
 * key set check, saving and loading of wallet data, and a full reset.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.MpaManagementHelper;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;

/**
 * The started SDK, as {@link McbpInitializer#initialize()} returns it.
 */
public interface Mcbp {

    ApduProcessor getApduProcessor();

    CardManager getCardManager();

    WalletSecurityServices getWalletSecurityServices();

    RemoteCommunicationManager getRemoteCommunicationManager();

    MpaManagementHelper getMpaManagementHelper();

    boolean isMobileKeySetAvailable();

    void saveWalletData(WalletData walletData);

    WalletData getWalletData();

    /**
     * Wipes all the SDK's data and keys.
     */
    void resetToUninitializedState();
}
