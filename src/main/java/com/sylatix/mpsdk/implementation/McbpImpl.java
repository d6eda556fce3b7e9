/*
 * Holds the components assembled during SDK initialization and hands them to the caller; most
 * getters only log entry and exit and then return the stored reference. The only methods that do
 * work delegate to two collaborators. Resetting, key-set checks and wallet data go to the
 * database, and resetting also goes to the security services. The remote communication manager is
 * returned both as itself and as the MPA management helper, so both getters yield the same object.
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
 * Built only with components that the initializer has already initialized, so no setup is needed
 * before the getters are used.
 */
public class McbpImpl implements Mcbp {

    private final RemoteCommunicationManager mRemoteCommunicationManager;
    private final McbpDataBase mMcbpDatabase;
    private final CardManager mCardManager;
    /**
     * The same object serves as the wallet security services returned to callers and as the target
     * of the crypto wipe during reset.
     */
    private SecurityServices mSecurityServices;
    private final ApduProcessor mApduProcessor;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + McbpImpl.class.getName());

    public McbpImpl(final CardManager cardManager, final RemoteCommunicationManager remoteCommunicationManager,
             final McbpDataBase mcbpDataBase, final ApduProcessor apduProcessor,
             final SecurityServices securityServices) {
        mCardManager = cardManager;
        mSecurityServices = securityServices;
        mRemoteCommunicationManager = remoteCommunicationManager;
        mMcbpDatabase = mcbpDataBase;
        mApduProcessor = apduProcessor;
    }

    @Override
    public ApduProcessor getApduProcessor() {
        mLogUtils.beginLog("getApduProcessor");

        mLogUtils.endLog("getApduProcessor");
        return mApduProcessor;
    }

    @Override
    public CardManager getCardManager() {
        mLogUtils.beginLog("getCardManager");

        mLogUtils.endLog("getCardManager");
        return mCardManager;
    }

    @Override
    public WalletSecurityServices getWalletSecurityServices() {
        mLogUtils.beginLog("getWalletSecurityServices");

        mLogUtils.endLog("getWalletSecurityServices");
        // Returns the SecurityServices instance given to the constructor, exposed through its
        // WalletSecurityServices type.
        return mSecurityServices;
    }

    @Override
    public RemoteCommunicationManager getRemoteCommunicationManager() {
        mLogUtils.beginLog("getRemoteCommunicationManager");

        mLogUtils.endLog("getRemoteCommunicationManager");
        return mRemoteCommunicationManager;
    }

    @Override
    public void resetToUninitializedState() {
        mLogUtils.beginLog("resetToUninitializedState");
        // Stored data is wiped first, then the crypto parameters. If the database wipe throws, the
        // crypto parameters are left untouched.
        mMcbpDatabase.wipeAllData();
        mSecurityServices.wipeCryptoParameters();
        mLogUtils.endLog("resetToUninitializedState");
    }

    @Override
    public MpaManagementHelper getMpaManagementHelper() {
        mLogUtils.beginLog("getMpaManagementHelper");

        mLogUtils.endLog("getMpaManagementHelper");
        // Returns the same object as getRemoteCommunicationManager, seen through its
        // MpaManagementHelper type.
        return mRemoteCommunicationManager;
    }

    @Override
    public boolean isMobileKeySetAvailable() {
        mLogUtils.beginLog("isMobileKeySetAvailable");
        // Availability depends only on whether the database returns a key set id at all. Any
        // non-null id counts as available, whatever its content.
        final boolean available = mMcbpDatabase.getMobileKeySetId() != null;
        mLogUtils.debugLog("isMobileKeySetAvailable= " + available);
        mLogUtils.endLog("isMobileKeySetAvailable");
        return available;
    }

    @Override
    public void saveWalletData(final WalletData walletData) {
        mLogUtils.beginLog("saveWalletData");
        mMcbpDatabase.saveWalletData(walletData);
        mLogUtils.endLog("saveWalletData");
    }

    @Override
    public WalletData getWalletData() {
        mLogUtils.beginLog("getWalletData");
        final WalletData walletData = mMcbpDatabase.getWalletData();
        mLogUtils.endLog("getWalletData");
        return walletData;
    }
}
