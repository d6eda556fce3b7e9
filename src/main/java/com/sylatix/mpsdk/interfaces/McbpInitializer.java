/*
 * Builder for the SDK. Each with or usingOptional method takes one dependency or turns on one
 * option and returns an McbpInitializer, so the calls can be chained before initialize. Nine with
 * methods supply the required listeners, providers, HTTP manager and crypto engine. The
 * usingOptional methods cover the advice manager, the PIN, retry, replenishment and accessibility
 * policies, storage, logging, DOL items, the PIN providers and the listeners; two of them, card
 * level PIN and EMV-only mode, take no argument.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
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

import java.util.List;

/**
 * Starts the SDK. The with methods give what the SDK needs and must all be called; the
 * usingOptional methods replace a default. {@link #initialize()} then builds the SDK.
 */
public interface McbpInitializer {

    McbpInitializer withCardManagerEventListener(CardManagerEventListener cardManagerEventListener);

    McbpInitializer withWalletConsentManager(WalletConsentManager walletConsentManager);

    McbpInitializer withHttpManager(HttpManager httpManager);

    McbpInitializer withCdCvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider);

    McbpInitializer withActiveCardProvider(ActiveCardProvider activeCardProvider);

    McbpInitializer withTransactionEventListener(TransactionEventListener transactionEventListener);

    McbpInitializer withKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener);

    McbpInitializer withWalletIdentificationDataProvider(
            WalletIdentificationDataProvider walletIdentificationDataProvider);

    McbpInitializer withCryptoEngine(McbpCryptoServices cryptoEngine);

    /**
     * Leaving out a usingOptional call is not among the reasons initialize gives for throwing;
     * only a missing with call or a value that is not valid is.
     */
    McbpInitializer usingOptionalAdviceManager(WalletAdviceManager walletAdviceManager);

    McbpInitializer usingOptionalCardLevelPin();

    McbpInitializer usingOptionalEmvOnlyMode();

    McbpInitializer usingOptionalCommunicationRetryParametersProvider(
            CommunicationRetryParametersProvider communicationRetryParametersProvider);

    McbpInitializer usingOptionalCredentialsReplenishmentPolicy(
            CredentialsReplenishmentPolicy credentialsReplenishmentPolicy);

    McbpInitializer usingOptionalCredentialsAccessibilityPolicy(
            CredentialsAccessibilityPolicy credentialsAccessibilityPolicy);

    McbpInitializer usingOptionalCustomDatabase(McbpDataBase database);

    /**
     * Provides the account type, product type, UCAF version and the transit and US AIP mask flags
     * that are filled in when a version 1 profile is mapped to version 2.
     */
    McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(
            McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMappingDefaults);

    McbpInitializer usingOptionalMcbpLogger(McbpLogger mcbpLogger);

    McbpInitializer usingOptionalMpaKeyToSupportUpgrade(byte[] mpaKey);

    McbpInitializer usingOptionalPdolItems(List<DolEntry> pdolItems);

    McbpInitializer usingOptionalUdolItems(List<DolEntry> udolItems);

    /**
     * There are two separate PIN data providers, this one for key rollover and the next for
     * transactions, and setting one does not set the other.
     */
    McbpInitializer usingOptionalPinDataProviderForKeyRollover(PinDataProvider pinDataProvider);

    McbpInitializer usingOptionalPinDataProviderForTransactions(PinDataProvider pinDataProvider);

    McbpInitializer usingOptionalRemoteCommunicationEventListener(
            RemoteCommunicationEventListener remoteCommunicationEventListener);

    McbpInitializer usingOptionalRemoteCommunicationManager(RemoteCommunicationManager remoteCommunicationManager);

    McbpInitializer usingOptionalSecurityIncidentService(SecurityIncidentService securityIncidentService);

    /**
     * The listener is handed the response the SDK proposes for SELECT and READ RECORD commands and
     * returns the response to send in its place.
     */
    McbpInitializer usingOptionalTransactionApduListener(ApduListener apduListener);

    /**
     * @throws IllegalArgumentException when a with method was not called or a value is not valid
     */
    Mcbp initialize();
}
