/*
 * Collects the collaborators of the payment SDK through chained setters, where each setter stores
 * its argument in a field and returns this. initialize() then turns them into a working Mcbp
 * object: it checks the required collaborators, fills defaults for the optional ones and validates
 * the retry and profile-mapping settings. It then sets up the database and the remote
 * communication manager, and wires the card manager, APDU processor, key-rollover forwarder and
 * security services into an McbpImpl. Setters only take effect if they are called before
 * initialize(), because that method reads the fields once when it builds everything.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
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
import com.sylatix.mpsdk.database.McbpDatabaseImpl;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.remotemanagement.RemoteManagementClient;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;
import com.sylatix.mpsdk.utils.task.AndroidMcbpAsyncTaskFactory;
import com.sylatix.mpsdk.utils.task.McbpTaskFactory;

import java.util.List;

public final class McbpInitializerImpl implements McbpInitializer {

    /**
     * Used only inside initialize(), which passes its context to the database's own initialize
     * call.
     */
    private final ContextProvider appContext;
    private WalletConsentManager walletConsentManager;
    private McbpCryptoServices cryptoServices;
    private RemoteCommunicationManager remoteCommunicationManager;
    private HttpManager httpManager;
    private CdCvmStatusProvider cdCvmStatusProvider;
    private ActiveCardProvider activeCardProvider;
    private CredentialsReplenishmentPolicy credentialsReplenishmentPolicy;
    private CardManagerEventListener cardManagerEventListener;
    private TransactionEventListener transactionEventListener;
    private ApduListener apduListener;
    private KeyRolloverEventListener keyRolloverEventListener;
    private WalletIdentificationDataProvider walletIdentificationDataProvider;
    private PinDataProvider keyRolloverPinDataProvider;
    private PinDataProvider transactionPinDataProvider;
    private WalletAdviceManager adviceManager;
    private McbpDataBase dataBase;
    private CommunicationRetryParametersProvider retryParametersProvider;
    /**
     * Stays null unless the client supplies a list, and is passed on to CardManagerImpl as it is,
     * null included.
     */
    private List<DolEntry> udolItems = null;
    private List<DolEntry> pdolItems = null;

    private ApduProcessor apduProcessor;
    /**
     * Stored by reference and handed to DatabaseUpgradeHelperImpl together with the
     * database-upgrade crypto; it may be null if the client never sets it.
     */
    private byte[] mpaKeyForUpgrade;
    private McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults;
    private SecurityIncidentService securityIncidentService;
    /**
     * Starts as true, meaning a PIN at wallet level. Only usingOptionalCardLevelPin() clears it,
     * and CardManagerImpl receives the final value.
     */
    private boolean walletLevelPin = true;
    private SecurityCheck accessibilityPolicy;
    /**
     * Created in the constructor so client listeners can be added before initialize().
     * initialize() later adds the card manager as an engine listener and gives the broadcaster to
     * the remote communication manager.
     */
    private RemoteEventBroadcaster remoteEventListeners;
    /**
     * Defaults to false; only usingOptionalEmvOnlyMode() sets it, and the flag is passed to
     * CardManagerImpl.
     */
    private boolean emvOnlyMode;

    /**
     * Only the context provider and the event broadcaster are set here; every other collaborator
     * arrives through the chained setters.
     */
    public McbpInitializerImpl(final ContextProvider appContext){
        this.appContext = appContext;
        this.remoteEventListeners = new RemoteEventBroadcaster();
    }

    @Override
    public McbpInitializer usingOptionalRemoteCommunicationManager(final RemoteCommunicationManager remoteCommunicationManager) {
        this.remoteCommunicationManager = remoteCommunicationManager;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCustomDatabase(final McbpDataBase externalDataBase) {
        this.dataBase = externalDataBase;
        return this;
    }

    @Override
    public McbpInitializer withCryptoEngine(final McbpCryptoServices cryptoServices) {
        this.cryptoServices = cryptoServices;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalUdolItems(final List<DolEntry> udolValues) {
        this.udolItems = udolValues;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPdolItems(final List<DolEntry> pdolValues) {
        this.pdolItems = pdolValues;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(final McbpV1ToMcbpV2ProfileMappingDefaults mapping) {
        this.profileMappingDefaults = mapping;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCredentialsReplenishmentPolicy(final CredentialsReplenishmentPolicy policy) {
        this.credentialsReplenishmentPolicy = policy;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalRemoteCommunicationEventListener(final RemoteCommunicationEventListener remoteCommunicationListener) {
        // A null listener is ignored. Listeners build up across calls, and the same listener can
        // be added more than once because the list is not checked for duplicates.
        if (remoteCommunicationListener != null) {
            remoteEventListeners.clientListeners.add(remoteCommunicationListener);
        }
        return this;
    }

    @Override
    public McbpInitializer usingOptionalTransactionApduListener(final ApduListener apduListener) {
        this.apduListener = apduListener;
        return this;
    }

    @Override
    public McbpInitializer withCardManagerEventListener(final CardManagerEventListener cardManagerEventListener) {
        this.cardManagerEventListener = cardManagerEventListener;
        return this;
    }

    @Override
    public McbpInitializer withTransactionEventListener(final TransactionEventListener transactionEventListener) {
        this.transactionEventListener = transactionEventListener;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalAdviceManager(final WalletAdviceManager adviceManager) {
        this.adviceManager = adviceManager;
        return this;
    }

    @Override
    public McbpInitializer withKeyRolloverEventListener(final KeyRolloverEventListener keyRolloverEventListener) {
        this.keyRolloverEventListener = keyRolloverEventListener;
        return this;
    }

    @Override
    public McbpInitializer withWalletIdentificationDataProvider(final WalletIdentificationDataProvider walletIdentificationDataProvider) {
        this.walletIdentificationDataProvider = walletIdentificationDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPinDataProviderForKeyRollover(final PinDataProvider pinDataProvider) {
        this.keyRolloverPinDataProvider = pinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPinDataProviderForTransactions(final PinDataProvider pinDataProvider) {
        this.transactionPinDataProvider = pinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMcbpLogger(final McbpLogger mcbpLogger) {
        McbpLoggerInstance.setInstance(mcbpLogger);
        McbpLoggerInstance.getInstance();
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCommunicationRetryParametersProvider(final CommunicationRetryParametersProvider retryParametersProvider) {
        this.retryParametersProvider = retryParametersProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMpaKeyToSupportUpgrade(byte[] mpaKeyForUpgrade) {
        this.mpaKeyForUpgrade = mpaKeyForUpgrade;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalSecurityIncidentService(final SecurityIncidentService securityIncidentService) {
        this.securityIncidentService = securityIncidentService;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCardLevelPin() {
        this.walletLevelPin = false;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCredentialsAccessibilityPolicy(final SecurityCheck securityCheck) {
        this.accessibilityPolicy = securityCheck;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalEmvOnlyMode() {
        this.emvOnlyMode = true;
        return this;
    }

    @Override
    public McbpInitializer withWalletConsentManager(WalletConsentManager walletConsentManager) {
        this.walletConsentManager = walletConsentManager;
        return this;
    }

    @Override
    public McbpInitializer withHttpManager(final HttpManager httpManager) {
        this.httpManager = httpManager;
        return this;
    }

    @Override
    public McbpInitializer withCdCvmStatusProvider(final CdCvmStatusProvider cdCvmStatusProvider) {
        this.cdCvmStatusProvider = cdCvmStatusProvider;
        return this;
    }

    @Override
    public McbpInitializer withActiveCardProvider(final ActiveCardProvider activeCardProvider) {
        this.activeCardProvider = activeCardProvider;
        return this;
    }

    @Override
    public Mcbp initialize() {

        //Required parameters
        if ((cardManagerEventListener == null) ||
                (walletConsentManager == null) ||
                (httpManager == null) ||
                (cdCvmStatusProvider == null) ||
                (activeCardProvider == null) ||
                (transactionEventListener == null) ||
                (keyRolloverEventListener == null) ||
                (walletIdentificationDataProvider == null) ||
                (cryptoServices == null)) {
            // Thrown without a message, so the exception does not say which of the nine required
            // collaborators is null.
            throw new IllegalArgumentException();
        }

        //in case when not provided by client, intialized as default
        if (remoteCommunicationManager == null) {
            remoteCommunicationManager = new RemoteManagementClient();
        }

        if (adviceManager == null) {
            adviceManager = new AdviceManager();
        }

        // The helper is built before the database default is chosen because it depends only on the
        // crypto services and the upgrade key, and it is attached to whichever database is used.
        final DatabaseUpgradeHelperImpl databaseUpgradeHelper = new DatabaseUpgradeHelperImpl(
                cryptoServices.getDatabaseUpgradeCrypto(), mpaKeyForUpgrade);

        if (dataBase == null) {
            dataBase = new McbpDatabaseImpl();
        }

        if (securityIncidentService != null) {
            throw new IllegalArgumentException("Security incident service for future use");
        }

        // The database is fully initialized here, so the CommunicationParametersProviderImpl and
        // CardManagerImpl built below receive a database that is ready to use.
        dataBase
                .withDatabaseCrypto(cryptoServices.getDatabaseCrypto())
                .withMaxTransactionLogsCount(10)
                .usingOptionalDatabaseUpgradeHelper(databaseUpgradeHelper)
                .usingOptionalSecurityIncidentService(securityIncidentService)
                .initialize(appContext.getContext());

        if (credentialsReplenishmentPolicy == null) {
            credentialsReplenishmentPolicy = new DefaultCredentialsReplenishmentPolicy();
        }

        if (apduListener == null) {
            apduListener = new MPSdkApduListener();
        }

        if (retryParametersProvider == null) {
            retryParametersProvider = new RetryParametersProvider();
        }

        // The check runs after the default is put in place, so a default provider is validated the
        // same way as one the client supplies.
        if (!isRetryConfigValid(retryParametersProvider.getRetryCount(),
                retryParametersProvider.getRetryIntervals())) {
            throw new IllegalArgumentException();
        }

        if (profileMappingDefaults == null) {
            // Built-in defaults are used when no V1 mapping is supplied: account and product type
            // UNKNOWN, UCAF version V0, transit and US AIP mask supported, and CD-CVM always
            // required.
            profileMappingDefaults = new McbpV1ToMcbpV2ProfileMappingDefaults() {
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

                @Override
                public CdCvmModel getCdCvmModel() {
                    return CdCvmModel.CDCVM_ALWAYS;
                }
            };
        }

        // Only the four enum getters are checked for null. The two boolean getters cannot return
        // null, so they need no check.
        if (profileMappingDefaults.getAccountType() == null ||
                profileMappingDefaults.getProductType() == null ||
                profileMappingDefaults.getUcafVersion() == null ||
                profileMappingDefaults.getCdCvmModel() == null) {
            throw new IllegalArgumentException();
        }

        if(accessibilityPolicy == null) {
            accessibilityPolicy = new DefaultSecurityCheck();
        }

        // initialize communication manager
        remoteCommunicationManager.initialize(cryptoServices.getRemoteManagementCrypto(),
                httpManager,
                remoteEventListeners,
                new CommunicationParametersProviderImpl(dataBase),
                walletIdentificationDataProvider,
                retryParametersProvider);

        // The card manager brings together most of the collaborators, including the transaction
        // crypto, the PDOL and UDOL lists that may still be null, the transaction PIN provider and
        // the PIN-level flag.
        final CardManagerImpl cardManager = new CardManagerImpl(walletConsentManager,
                cryptoServices.getTransactionCrypto(), dataBase, adviceManager, remoteCommunicationManager,
                cardManagerEventListener, transactionEventListener, walletLevelPin,
                credentialsReplenishmentPolicy, cdCvmStatusProvider, pdolItems,
                udolItems, transactionPinDataProvider, profileMappingDefaults, accessibilityPolicy,
                emvOnlyMode);

        // Registering the card manager as an engine listener lets remote communication events
        // reach it through the same broadcaster that serves the client listeners.
        remoteEventListeners.engineListeners.add(cardManager);

        // APDUs are routed through the active card provider and the listener to this card manager.
        // The processor is also kept in a field.
        apduProcessor = new MpSdkApduProcessor(activeCardProvider, apduListener, cardManager);
        // Wraps the client's key-rollover listener together with the card manager, and the
        // security services receive this wrapper instead of the raw listener.
        final KeyRolloverEventForwarder resultMpaEventListener = new KeyRolloverEventForwarder(keyRolloverEventListener, cardManager);

        final SecurityServicesImpl securityServices = new SecurityServicesImpl(dataBase, resultMpaEventListener,
                cryptoServices, walletIdentificationDataProvider, keyRolloverPinDataProvider);

        // Sets the process-wide async task factory; the call sits just before the McbpImpl is
        // returned.
        McbpTaskFactory.initializeAsyncEngine(AndroidMcbpAsyncTaskFactory.INSTANCE);

        return new McbpImpl(cardManager, remoteCommunicationManager, dataBase, apduProcessor, securityServices);
    }

    /**
     * The rules are: the intervals must be present, each interval must be between 1 and 60, and
     * the count must be between 1 and 5 and equal to the number of intervals. For example, a count
     * of 3 with {5, 10, 30} passes. {5, 61} fails because 61 is over 60, and a count of 2 with
     * three intervals fails because the numbers differ.
     */
    private static boolean isRetryConfigValid(int retryCount, int[] retryIntervals) {
        if (retryIntervals == null) {
            return false;
        }
        for (int interval : retryIntervals) {
            // The limit is 7200 / 120, which is 60 by integer division, so allowed values run from
            // 1 to 60. A zero or negative interval is also rejected.
            if (interval <= 0 || interval > 7200 / 120) {
                return false;
            }
        }

        // An empty array always fails here, because the count must be at least 1 and must equal
        // the array length.
        if (!(retryCount > 0 && retryCount <= 5 && retryCount == retryIntervals.length)) {
            return false;
        }
        return true;
    }
}
