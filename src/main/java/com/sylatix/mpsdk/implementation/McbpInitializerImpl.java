/*
 * Collects the SDK's collaborators through chained setters and then builds a ready Mcbp in one
 * initialize call. Some collaborators are required, and initialize throws IllegalArgumentException
 * if any is missing. For the others it fills in defaults, validates the retry and profile-mapping
 * settings, and initializes the database and remote communication manager. It then wires the card
 * manager, APDU processor, key rollover listener and security services together. One combined
 * remote-communication listener is created up front, so application listeners can be added before
 * initialize and the card manager can be attached as an internal listener afterwards.
 */
package com.sylatix.mpsdk.implementation;

import android.support.annotation.NonNull;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.database.AndroidBasicMcbpDataBase;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.remotemanagement.CmsDRemoteCommunicationManager;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.mpsdk.utils.task.AndroidMcbpAsyncTaskFactory;
import com.sylatix.mpsdk.utils.task.McbpTaskFactory;

import java.util.List;

public class McbpInitializerImpl implements McbpInitializer {

    /**
     * Used only in initialize, to supply the application context that the database is initialized
     * with.
     */
    private final MasterCardMobilePaymentLibraryInternalInterface mPaymentLibrary;

    private RemoteCommunicationManager mRemoteCommunicationManager;

    private McbpDataBase mDatabase;

    private McbpCryptoServices mCryptoEngine;

    private ApduListener mTransactionApduListener;

    private CardManagerEventListener mCardManagerEventListener;

    private TransactionEventListener mTransactionEventListener;

    /**
     * Created in the constructor rather than in initialize, so application listeners can be
     * registered before initialize runs. The same object is later given to the remote
     * communication manager, and the card manager is added to it as an internal listener.
     */
    private RemoteCommunicationMultipleListenersImpl mInternalRemoteCommunicationsManagerListener;

    /**
     * Starts as true. Only usingOptionalCardLevelPin changes it, and only to false, so once
     * card-level PIN is chosen it cannot be switched back.
     */
    private boolean mWalletLevelPin = true;

    private CredentialsReplenishmentPolicy mCredentialsReplenishmentPolicy;

    /**
     * The CD-CVM Status Provider.
     */
    private CdCvmStatusProvider mCdCvmStatusProvider;

    /**
     * The Active Card Provider.
     */
    private ActiveCardProvider mActiveCardProvider;

    /**
     * The Key Rollover Event Listener.
     */
    private KeyRolloverEventListener mKeyRolloverEventListener;

    /**
     * An Advice Manager.
     */
    private WalletAdviceManager mWalletAdviceProvider;

    /**
     * A Consent Manager.
     */
    private WalletConsentManager mConsentProvider;

    /**
     * An Http Manager.
     */
    private HttpManager mHttpManager;

    /**
     * Stays null unless supplied, and is passed unchanged to the card manager together with the
     * PDOL list below.
     */
    private List<DolEntry> mAdditionalUdolItems = null;

    private List<DolEntry> mAdditionalPdolItems = null;

    /**
     * This will provide the wallet identification data.
     */
    private WalletIdentificationDataProvider mWalletIdentificationDataProvider;

    /**
     * This will provide the PIN data for the key rollover.
     */
    private PinDataProvider mPinDataProviderForKeyRollover;

    /**
     * This will provide the PIN data for transactions.
     */
    private PinDataProvider mPinDataProviderForTransactions;

    /**
     * The retry parameters to be used while retrying the attempts to communicate with remote server.
     */
    private CommunicationRetryParametersProvider mCommunicationRetryParametersProvider;

    /**
     * Optional; passed as-is, possibly null, to the database upgrade helper.
     */
    private byte[] mMpaKey;

    private McbpV1ToMcbpV2ProfileMappingDefaults mMcbpV1ToMcbpV2ProfileMappingDefaults;

    private SecurityIncidentService mSecurityIncidentService;

    private CredentialsAccessibilityPolicy mCredentialsAccessibilityPolicy;

    /**
     * Defaults to false; usingOptionalEmvOnlyMode can only set it to true.
     */
    private boolean isEmvOnlyModeEnabled;



    public McbpInitializerImpl(final MasterCardMobilePaymentLibraryInternalInterface paymentLibrary) {
        mPaymentLibrary = paymentLibrary;
        // The combined listener must exist before any
        // usingOptionalRemoteCommunicationEventListener call, which writes into it.
        mInternalRemoteCommunicationsManagerListener = new RemoteCommunicationMultipleListenersImpl();
    }


    @Override
    public McbpInitializer usingOptionalRemoteCommunicationManager(final RemoteCommunicationManager remoteCommunicationManager) {
        // If this is never called, initialize creates a CmsDRemoteCommunicationManager.
        mRemoteCommunicationManager = remoteCommunicationManager;
        return this;

    }

    @Override
    public McbpInitializer usingOptionalCustomDatabase(final McbpDataBase database) {
        mDatabase = database;
        return this;
    }

    @Override
    public McbpInitializer withCryptoEngine(final McbpCryptoServices cryptoEngine) {
        mCryptoEngine = cryptoEngine;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalUdolItems(final List<DolEntry> udolItems) {
        mAdditionalUdolItems = udolItems;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPdolItems(final List<DolEntry> pdolItems) {
        mAdditionalPdolItems = pdolItems;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(final McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults) {
        mMcbpV1ToMcbpV2ProfileMappingDefaults = mcbpV1ToMcbpV2ProfileMappingDefaults;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCredentialsReplenishmentPolicy(final CredentialsReplenishmentPolicy credentialsReplenishmentPolicy) {
        mCredentialsReplenishmentPolicy = credentialsReplenishmentPolicy;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalRemoteCommunicationEventListener(final RemoteCommunicationEventListener remoteCommunicationEventListener) {
        // The listener is not kept in a field here. It is added to the combined listener, which
        // forwards remote communication events to it alongside the card manager.
        mInternalRemoteCommunicationsManagerListener.addExternalListener(remoteCommunicationEventListener);
        return this;
    }

    @Override
    public McbpInitializer usingOptionalTransactionApduListener(final ApduListener apduListener) {
        mTransactionApduListener = apduListener;
        return this;
    }

    @Override
    public McbpInitializer withCardManagerEventListener(CardManagerEventListener cardManagerEventListener) {
        mCardManagerEventListener = cardManagerEventListener;
        return this;
    }

    @Override
    public McbpInitializer withTransactionEventListener(TransactionEventListener transactionEventListener) {
        mTransactionEventListener = transactionEventListener;
        return this;
    }


	/**
	 * Provide an Advice Manager. If none is provided, a default one is used.
	 *
	 * @param manager an Advice Manager
	 * @return This instance to enable initializer operations chaining.
	 * @see com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager
	 */
    @Override
    public McbpInitializer usingOptionalAdviceManager(final WalletAdviceManager manager) {
        mWalletAdviceProvider = manager;
        return this;
    }

    @Override
    public McbpInitializer withKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener) {
        mKeyRolloverEventListener = keyRolloverEventListener;
        return this;
    }

    @Override
    public McbpInitializer withWalletIdentificationDataProvider(final WalletIdentificationDataProvider walletIdentificationDataProvider) {
        mWalletIdentificationDataProvider = walletIdentificationDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPinDataProviderForKeyRollover(PinDataProvider pinDataProvider) {
        mPinDataProviderForKeyRollover = pinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPinDataProviderForTransactions(PinDataProvider pinDataProvider) {
        mPinDataProviderForTransactions = pinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMcbpLogger(final McbpLogger mcbpLogger) {
        // Sets a process-wide static logger, so the effect outlives this initializer and applies
        // to every logging call, not just this instance. It logs a debug line straight away
        // through the new instance.
        McbpLoggerInstance.setInstance(mcbpLogger);
        McbpLoggerInstance.getInstance().d("SDK Version 3.0.3");
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCommunicationRetryParametersProvider(final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
        mCommunicationRetryParametersProvider = communicationRetryParametersProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMpaKeyToSupportUpgrade(final byte[] mpaKey) {
        mMpaKey = mpaKey;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalSecurityIncidentService(final SecurityIncidentService securityIncidentService) {
        mSecurityIncidentService = securityIncidentService;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCardLevelPin() {
        // Flips the PIN mode given to the card manager from wallet level to card level.
        mWalletLevelPin = false;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCredentialsAccessibilityPolicy(final CredentialsAccessibilityPolicy credentialsAccessibilityPolicy) {
        mCredentialsAccessibilityPolicy = credentialsAccessibilityPolicy;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalEmvOnlyMode() {
        isEmvOnlyModeEnabled = true;
        return this;
    }


    /**
	 * Provide a Consent Manager. It is required for initialization.
	 *
	 * @param manager an Consent Manager
	 * @return This instance to enable initializer operations chaining.
	 * @see com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager
	 */
    @Override
    public McbpInitializer withWalletConsentManager(final WalletConsentManager manager) {
        mConsentProvider = manager;
        return this;
    }

    @Override
    public McbpInitializer withHttpManager(HttpManager httpManager) {
        this.mHttpManager = httpManager;
        return this;
    }

    @Override
    public McbpInitializer withCdCvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider) {
        this.mCdCvmStatusProvider = cdCvmStatusProvider;
        return this;
    }

    @Override
    public McbpInitializer withActiveCardProvider(ActiveCardProvider activeCardProvider) {
        mActiveCardProvider = activeCardProvider;
        return this;
    }


    @Override
    public Mcbp initialize() {
        // Nine collaborators have no default and must be supplied before initialize. The exception
        // carries no message, so the caller cannot tell which one was missing.
        if (null == mCardManagerEventListener
                || null == mConsentProvider
				|| null == mHttpManager
				|| null == mCdCvmStatusProvider
				|| null == mActiveCardProvider
                || null == mTransactionEventListener
                || null == mKeyRolloverEventListener
                || null == mWalletIdentificationDataProvider
                || null == mCryptoEngine)
            throw new IllegalArgumentException();

        // Defaults are filled into the fields themselves, so a second initialize call reuses the
        // objects created by the first.
        if (null == mRemoteCommunicationManager) mRemoteCommunicationManager = new CmsDRemoteCommunicationManager();

		if (null == mWalletAdviceProvider)
			mWalletAdviceProvider = new AdviceManager();

		// The upgrade helper is built before the database, so it can be attached while the
		// database is configured. Its crypto comes from the crypto engine, whose presence the null
		// check above guarantees.
		final DatabaseUpgradeHelperImpl upgradeHelper =
                new DatabaseUpgradeHelperImpl(mCryptoEngine.getDatabaseUpgradeCrypto(), mMpaKey);

        if (null == mDatabase) mDatabase = new AndroidBasicMcbpDataBase();
        // The database is configured with the engine's database crypto and a limit of 10
        // transaction logs, then initialized with the application context. This happens before the
        // retry and profile validation below, so if those checks throw, the database has already
        // been initialized.
        mDatabase.withDatabaseCrypto(mCryptoEngine.getDatabaseCrypto())
                .withMaxTransactionLogsCount(10)
                .usingOptionalDatabaseUpgradeHelper(upgradeHelper)
                .usingOptionalSecurityIncidentService(mSecurityIncidentService)
                .initialize(mPaymentLibrary.getApplicationContext());

        if (null == mCredentialsReplenishmentPolicy)
            mCredentialsReplenishmentPolicy = new CredentialsReplenishmentPolicyThreshold();

        if (null == mTransactionApduListener) {
            mTransactionApduListener = new MPSdkApduListener();
        }

        if (null == mCommunicationRetryParametersProvider)
            mCommunicationRetryParametersProvider = new DefaultCommunicationRetryParametersProvider();

        // Checks both the default and a caller-supplied provider; a provider that fails the checks
        // in isValidRetryParameters aborts initialization.
        if (!isValidRetryParameters(mCommunicationRetryParametersProvider.getRetryCount(),
                mCommunicationRetryParametersProvider.getRetryIntervals())) {
            throw new IllegalArgumentException();
        }

        if (null == mMcbpV1ToMcbpV2ProfileMappingDefaults)
            mMcbpV1ToMcbpV2ProfileMappingDefaults = getDefaultValuesForMcbpV1ToMcbpV2ProfileMapping();

        // Supplied defaults are checked as well as built-in ones; the built-in set always passes
        // because none of its enum getters return null.
        if (!isValidProfileDefaultsForMcbpV1()) {
            throw new IllegalArgumentException();
        }

        if (null == mCredentialsAccessibilityPolicy)
            mCredentialsAccessibilityPolicy = new DefaultCredentialsAccessibilityPolicy();

		// The remote manager receives the combined listener, not any single application listener,
		// so events also reach the card manager once it is added below. The communication
		// parameters provider is built on the database already initialized above.
		mRemoteCommunicationManager.initialize(
				mCryptoEngine.getRemoteManagementCrypto(),
				mHttpManager,
				mInternalRemoteCommunicationsManagerListener,
				new MPSdkCommunicationParametersProvider(mDatabase),
				mWalletIdentificationDataProvider,
				mCommunicationRetryParametersProvider);

		// The card manager gathers most of the configured and defaulted collaborators. The PDOL
		// and UDOL lists and the transaction PIN data provider may still be null here, because
		// initialize gives them no default.
		final CardManagerImpl cardManager = new CardManagerImpl(
				mConsentProvider,
				mCryptoEngine.getTransactionCrypto(),
				mDatabase,
				mWalletAdviceProvider,
				mRemoteCommunicationManager,
				mCardManagerEventListener,
				mTransactionEventListener,
				mWalletLevelPin,
				mCredentialsReplenishmentPolicy,
				mCdCvmStatusProvider,
				mAdditionalPdolItems,
				mAdditionalUdolItems,
				mPinDataProviderForTransactions,
				mMcbpV1ToMcbpV2ProfileMappingDefaults,
				mCredentialsAccessibilityPolicy,
				isEmvOnlyModeEnabled);

        // Internal callbacks for kernel CardManager
        mInternalRemoteCommunicationsManagerListener.addInternalListener(cardManager);

        // The APDU processor routes commands through the card manager, using the active card
        // provider and the APDU listener, which is either the supplied one or MPSdkApduListener.
        final ApduProcessor apduProcessor = new MpSdkApduProcessor(mActiveCardProvider, mTransactionApduListener, cardManager);

        // Wraps the application's key rollover listener together with the card manager, and the
        // wrapper, not the raw listener, is what the security services receive.
        final MPSdkKeyRolloverEventListener keyRolloverEventListener =
                new MPSdkKeyRolloverEventListener(mKeyRolloverEventListener, cardManager);

        // The key rollover PIN data provider may be null, because initialize gives it no default.
        final SecurityServices securityServices = new MPSdkSecurityServices(mDatabase, keyRolloverEventListener, mCryptoEngine,
                mWalletIdentificationDataProvider, mPinDataProviderForKeyRollover);

        // Initialize async engine for various modules
        McbpTaskFactory.initializeAsyncEngine(AndroidMcbpAsyncTaskFactory.INSTANCE);

        // The same database instance goes to the card manager, the communication parameters
        // provider, the security services and McbpImpl, so they all share one store.
        return new McbpImpl(cardManager, mRemoteCommunicationManager, mDatabase, apduProcessor, securityServices);
    }

    @NonNull
    private McbpV1ToMcbpV2ProfileMappingDefaults getDefaultValuesForMcbpV1ToMcbpV2ProfileMapping() {
        // Used only when no mapping defaults are supplied: account and product type UNKNOWN, UCAF
        // version V0, with transit and the US AIP mask both supported.
        return new McbpV1ToMcbpV2ProfileMappingDefaults() {
            @Override
            public AccountType getAccountType() {
                return AccountType.UNKNOWN;
            }

            @Override
            public ProductType getProductType() {
                return ProductType.UNKNOWN;
            }

            @Override
            public UcafVersion getUcafVersion() {
                return UcafVersion.V0;
            }

            @Override
            public boolean isTransitSupported() {
                return true;
            }

            @Override
            public boolean isUsAipMaskSupported() {
                return true;
            }
        };
    }

    private boolean isValidProfileDefaultsForMcbpV1() {
        // Only the three enum-valued getters can be null; the boolean getters always return a
        // value and need no check.
        return mMcbpV1ToMcbpV2ProfileMappingDefaults.getAccountType() != null
                && mMcbpV1ToMcbpV2ProfileMappingDefaults.getProductType() != null
                && mMcbpV1ToMcbpV2ProfileMappingDefaults.getUcafVersion() != null;
    }

    /**
     * Each interval must lie between 1 and 60 inclusive, the count between 1 and 5, and the count
     * must equal the number of intervals. For example, a count of 3 with intervals {5, 10, 30}
     * passes. A count of 3 with {5, 10} fails on length, and {0, 10, 30} fails on the first
     * interval. A null or empty interval array always fails.
     */
    private boolean isValidRetryParameters(final int count, final int[] intervals) {
        if (null == intervals) {
            return false;
        }

        for (final int interval : intervals) {
            if (interval < 1) {
                return false;
            }
            if (interval > 60) {
                return false;
            }
        }

        // Because the count must be at least 1 and must equal the array length, an empty array can
        // never pass, even though the loop above accepts it.
        return count > 0 && count <= 5 && count == intervals.length;
    }

}
