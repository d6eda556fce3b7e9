/*
 * Serves as the SDK's top-level Mcbp object. It holds the card manager, remote communication
 * manager, database, APDU processor and security services given to the constructor and hands each
 * of them out unchanged. Resetting wipes the persisted data before the crypto parameters. Wallet
 * data access and the mobile-key-set check go straight to the database. The same remote
 * communication manager object is returned both as itself and as the MPA management helper.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.MpaManagementHelper;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.interfaces.WalletSecurityServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Actual implementation of the MCBP SDK
 */

public class McbpImpl implements Mcbp {

    private LogUtils logger = LogUtils.getInstance("SDK | " + McbpImpl.class.getName());

    private final CardManager cardManager;
    private final McbpDataBase dataBase;
    private final RemoteCommunicationManager remoteCommunicationManager;
    private final ApduProcessor apduProcessor;
    private SecurityServices securityServices;

    /**
     * Instantiate a mpa implementation object
     *
     * @param cardManager               the internal card manager
     * @param remoteCommunicationManager the remote communication manager
     * @param dataBase                   the database interface
     * @param apduProcessor              APDU processor
     */
    public McbpImpl(CardManager cardManager,
                    RemoteCommunicationManager remoteCommunicationManager,
                    McbpDataBase dataBase,
                    ApduProcessor apduProcessor,
                    SecurityServices securityServices) {

        this.cardManager = cardManager;
        this.securityServices = securityServices;
        this.remoteCommunicationManager = remoteCommunicationManager;
        this.dataBase = dataBase;
        this.apduProcessor = apduProcessor;
    }

    @Override
    public ApduProcessor getApduProcessor() {
        return this.apduProcessor;
    }

    @Override
    public CardManager getCardManager() {
        return this.cardManager;
    }

    @Override
    public WalletSecurityServices getWalletSecurityServices() {
        // Returns the SecurityServices instance itself, seen through its WalletSecurityServices
        // type, so wallet callers and this object share one instance.
        return this.securityServices;
    }


    @Override
    public RemoteCommunicationManager getRemoteCommunicationManager() {
        return this.remoteCommunicationManager;
    }

    @Override
    public void resetToUninitializedState() {
        // Database data is wiped first and crypto parameters second. The boolean result of
        // wipeCryptoParameters is discarded, and an exception from the first call would stop the
        // second from running.
        dataBase.wipeAllData();
        securityServices.wipeCryptoParameters();
    }

    @Override
    public MpaManagementHelper getMpaManagementHelper() {
        // Returns the same object as getRemoteCommunicationManager, so both views act on one
        // shared instance and its state.
        return this.remoteCommunicationManager;
    }

    @Override
    public boolean isMobileKeySetAvailable() {

        // Only a null id counts as unavailable. An empty-string id still reports true, unlike the
        // rollover code in SecurityServicesImpl, which treats an empty id as no key set.
        if (this.dataBase.getMobileKeySetId() != null) {
            return true;
        }

        return false;
    }

    @Override
    public void saveWalletData(WalletData walletData) {

        this.dataBase.saveWalletData(walletData);
    }

    @Override
    public WalletData getWalletData() {

        return this.dataBase.getWalletData();
    }

}
