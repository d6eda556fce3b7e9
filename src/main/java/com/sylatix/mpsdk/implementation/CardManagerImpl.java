package com.sylatix.mpsdk.implementation;

import android.text.TextUtils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sends card management requests through the RemoteCommunicationManager and receives their results
 * as a RemoteCommunicationEventListener. Each result callback updates the database first, then
 * notifies eventListener.
 */
public class CardManagerImpl implements CardManager, RemoteCommunicationEventListener
{
  /**
   * Card Manager Event Listener - Will receive callbacks for all CardManage components
   */
  private final CardManagerEventListener eventListener;

  /**
   * Remote communication manager, card management requests will be sent through the component
   */
  private final RemoteCommunicationManager remoteCommunicationManager;

  /**
   * Encapsulate all of the card data that needs to be passed into the CardImpl objects, constructed once
   */
  private final CardSessionContext cardData;

  private LogUtils logger = LogUtils.getInstance("SDK | " + CardManagerImpl.class.getName());
  
  final McbpDataBase database;

  private CredentialsReplenishmentPolicy credentialsReplenishmentPolicy;
  private final boolean walletPinMode;
  boolean rolloverInProgress = false;

  /**
   * Constructor for CardManagerImpl
   * @param consentManager Wallet Consent Manager implementation
   * @param transactionCrypto - Mcbp Crypto component
   * @param database - Mcbp database component
   * @param adviceManager Wallet Advice Manager implementation
   * @param remoteCommunicationManager - Remote communication manager that will send card management messages
   * @param eventListener - Card Manager event listener - Will receive callbacks for all CardManage components
   * @param transactionEventListener - Transaction event listener
   * @param walletPinMode - If true, then the SDK is configured to use wallet level PIN, if false, then the SDK is in card level PIN mode
   * @param credentialsReplenishmentPolicy - Credential replenishment policy object
   * @param cdCvmStatusProvider - CDCVM status provider interface
   * @param cdolEntries - CDOL 1 data requirement used by the card
   * @param cdol2Entries - CDOL 2 data requirement used by the card
   * @param defaultPinDataProvider - Default provider of wallet/card PIN
   * @param profileMappingDefaults - McbpV1ToMcbpV2ProfileMappingDefaults object that defines default profile mapping values
   * @param credentialsAccessibilityPolicies - Decides which credentials may be used without CD-CVM
   * @param cdCvmRequired - Consumer Device CVM is required
   */
  public CardManagerImpl(WalletConsentManager consentManager,
                         TransactionCrypto transactionCrypto,
                         McbpDataBase database,
                         WalletAdviceManager adviceManager,
                         RemoteCommunicationManager remoteCommunicationManager,
                         CardManagerEventListener eventListener,
                         TransactionEventListener transactionEventListener,
                         boolean walletPinMode,
                         CredentialsReplenishmentPolicy credentialsReplenishmentPolicy,
                         CdCvmStatusProvider cdCvmStatusProvider,
                         List<DolEntry> cdolEntries,
                         List<DolEntry> cdol2Entries,
                         PinDataProvider defaultPinDataProvider,
                         McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults,
                         CredentialsAccessibilityPolicy credentialsAccessibilityPolicies,
                         boolean cdCvmRequired)
  {
    this.database = database;
    this.remoteCommunicationManager = remoteCommunicationManager;
    this.eventListener = eventListener;
    this.credentialsReplenishmentPolicy = credentialsReplenishmentPolicy;
    this.walletPinMode = walletPinMode;

    // Built once and reused for every card; cardManager is set to this so each card can call back
    // into this manager.
    CardSessionContext context = new CardSessionContext();
    context.cdCvmStatusProvider = cdCvmStatusProvider;
    // Passes this out before the constructor finishes; it must remain the last use of this in the
    // constructor.
    context.cardManager = this;
    context.database = this.database;
    context.remoteCommunicationManager = this.remoteCommunicationManager;
    context.transactionCrypto = transactionCrypto;
    context.adviceManager = adviceManager;
    context.consentManager = consentManager;
    context.profileMappingDefaults = profileMappingDefaults;
    context.cdolEntries = cdolEntries;
    context.cdol2Entries = cdol2Entries;
    context.transactionEventListener = transactionEventListener;
    context.walletPinMode = walletPinMode;
    context.pinDataProvider = defaultPinDataProvider;
    context.credentialsAccessibilityPolicies = credentialsAccessibilityPolicies;
    context.cdCvmRequired = cdCvmRequired;
    cardData = context;
  }

  /**
   * Request the deletion of a card. Local card data is wiped once the deletion succeeds.
   * @param card Card object
   * @return Card delete request message
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public String deleteCard(final Card card) throws RolloverInProgressException {
    ensureNoRollover();
    // Credential statuses are gathered before the delete request is sent. Local data is only wiped
    // later, in onDeleteCardSuccess.
    SingleUseKeyStatus[] statusArray = getSingleUseKeyStatusArray(card);
    return remoteCommunicationManager.requestDeleteCard(card.getCardId(), statusArray);
  }

  /**
   * Return an array of SingleUseKeyStatus which provides the transaction credential status and atc
   * information for the card to be deleted
   * @param card Card object
   * @return Array of SingleUseKeyStatus
   */
  private SingleUseKeyStatus[] getSingleUseKeyStatusArray(final Card card) {

    final String cardId = card.getCardId();
    List<String> transactionCredentialIds = database.getTransactionCredentialIdsForCardId(cardId);
    // One entry per stored credential id; a card with no credentials yields an empty array.
    SingleUseKeyStatus[] singleUseKeyStatusArray = new SingleUseKeyStatus[transactionCredentialIds.size()];

    for (int i = 0; i < transactionCredentialIds.size(); i++) {

      final String transactionCredentialId =  transactionCredentialIds.get(i);
      byte[] serializedKey = database
        .getTransactionCredentialForCardId(cardId, transactionCredentialId);

      String timestamp = database.getTransactionCredentialTimeStampForCardId(
        cardId, transactionCredentialId);

      // The key is deserialized now, so the ATC is fixed when the array is built.
      final SingleUseKey key = SingleUseKeyImpl.fromValue(serializedKey);

      singleUseKeyStatusArray[i] = new SingleUseKeyStatus()
      {
        @Override
        public final String getStatus()
        {
          // Status is read from the database on every call, so it reflects the state when the
          // request message is built rather than when this array was created.
          int status = database.getTransactionCredentialStatusForCardId(cardId, transactionCredentialId);
          String statusString = SingleUseKeyStatus.Status.fromValue(status).toString();
          return statusString;
        }

        @Override
        public final int getAtc()
        {
          return key.getAtc();
        }

        @Override
        public final String getTimestamp()
        {
          String statusString = getStatus();
          // An unused active credential, or one with no stored timestamp, reports the current time
          // at the moment of the call.
          if (statusString.equals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.toString()) || (timestamp == null)) {
            Date curTime = new Date(System.currentTimeMillis());
            return TimeUtils.getFormattedDate(curTime);
          }

          return timestamp;
        }
      };
    }

    return singleUseKeyStatusArray;
  }

  /**
   * Suspend Card - Card state will be set to suspended
   * @param card Card object
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public void suspendCard(Card card) throws RolloverInProgressException {

    ensureNoRollover();
    // Only the locally stored state changes; no remote request is made.
    database.saveCardStateByCardId(card.getCardId(), CardState.SUSPENDED.getValue());
    return;
  }

  /**
   * Activate Card - Card state will be set to "Activated"
   * @param card Card object
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public void activateCard(Card card) throws RolloverInProgressException {

    ensureNoRollover();
    database.saveCardStateByCardId(card.getCardId(), CardState.ACTIVATED.getValue());
    return;
  }

  /**
   * Get all digitized card objects from the database
   * @return List of all digitized cards
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public List<Card> getAllCards() throws RolloverInProgressException {
    ensureNoRollover();

    List<String> list = database.getAllCardIds();
    List<Card> cards = new ArrayList();

    for (String id : list) {
      // Each lookup checks for rollover again. An entry is null when its profile is missing or
      // cannot be read, so the list can contain nulls.
      Card card = getCardById(id);
      cards.add(card);
    }
    return cards;
  }

  /**
   * Get Digitized Card object by card id
   * @param cardId - Card identifier
   * @return Card object, or null if there is no such card
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public Card getCardById(String cardId) throws RolloverInProgressException {

    ensureNoRollover();
    Card card = null;
    // A null or empty id returns null without touching the database.
    if (TextUtils.isEmpty(cardId)) {
      return card;
    }
    try{

      /* Get card profile from database */
      byte[] profile = database.getCardProfileByCardId(cardId);

      // A card id with no stored profile returns null.
      if (null != profile) {

        DigitizedCardJson digitizedCardJson = new DigitizedCardJson();
        // cardData is one shared context, so each call overwrites its digitizedCard and cardId
        // before they are copied into the new CardImpl.
        cardData.digitizedCard = digitizedCardJson.getCard(profile);
        cardData.cardId = cardId;

        // cdolEntries, cdol2Entries, pinDataProvider and credentialsAccessibilityPolicies are not
        // checked here and can reach CardImpl as null.
        if (cardData.digitizedCard == null || cardData.database == null || cardData.transactionCrypto == null
            || cardData.cardManager == null || cardData.consentManager == null || cardData.adviceManager == null
            || cardData.cardId == null || cardData.cdCvmStatusProvider == null
            || cardData.remoteCommunicationManager == null || cardData.transactionEventListener == null
            || cardData.profileMappingDefaults == null) {
          // IllegalArgumentException is unchecked and is not caught below, so it reaches the
          // caller, including getAllCards.
          throw new IllegalArgumentException();
        }

        card = new CardImpl(cardData.cardId, cardData.cardManager, cardData.database, cardData.digitizedCard,
          cardData.transactionCrypto, cardData.remoteCommunicationManager, cardData.walletPinMode,
          cardData.transactionEventListener, cardData.cdCvmStatusProvider, cardData.adviceManager,
          cardData.consentManager, cardData.cdolEntries, cardData.cdol2Entries, cardData.pinDataProvider,
          cardData.profileMappingDefaults, cardData.credentialsAccessibilityPolicies, cardData.cdCvmRequired);
      }

    } catch(flexjson.JSONException e){
      /* The card profile could not be read; no card is returned */
    }

    return card;
  }

  /**
   * Change wallet pin in wallet pin mode.
   * @param pinProvider - Pin provider object
   * @return Change wallet pin request message
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public String changeWalletPin(PinDataProvider pinProvider) throws RolloverInProgressException {
    ensureNoRollover();
    String msg;
    // Only allowed in wallet PIN mode; in card level PIN mode this throws IllegalStateException
    // before any request is made.
    if (walletPinMode) {
      msg = remoteCommunicationManager.requestChangeWalletPin(pinProvider);
    } else {
      throw new IllegalStateException("Cannot change wallet pin whilst in Card Level Pin Mode");
    }
    return msg;
  }

  /**
   * Discard all unused transaction credentials of all cards in wallet pin mode.
   * This also happens every time the wallet pin changes.
   */
  @Override
  public void deleteAllTransactionCredentials() throws RolloverInProgressException {

    // In card level PIN mode this throws IllegalStateException. In wallet PIN mode it marks unused
    // credentials of every card as discarded.
    if (walletPinMode) {
      discardAllUnusedCredentials();
    } else {
      throw new IllegalStateException("Cannot delete all transactions whilst in Card Level Pin Mode");
    }

  }

  /**
    * Get the Credentials Replenishment Policy
    * @return The callback object which has credentials replenishment policies. null means that no such policy was set.
    */
  @Override
  public CredentialsReplenishmentPolicy getCredentialsReplenishmentPolicy(){
    return credentialsReplenishmentPolicy;
  }

  /**
   * Set wallet pin in wallet pin mode.
   * @param pinProvider - Pin provider object
   * @return Set wallet pin request message
   * @throws RolloverInProgressException - Rollover in progress
   */
  @Override
  public String setWalletPin(PinDataProvider pinProvider) throws RolloverInProgressException {
    ensureNoRollover();
    String msg;
    if (walletPinMode) {
      msg = remoteCommunicationManager.requestSetWalletPin(pinProvider);
    } else {
      throw new IllegalStateException("Cannot change wallet pin whilst in Card Level Pin Mode");
    }
    return msg;
  }

  /**
   * Callbacks used by the RemoteCommunicationManager
   * Methods required by RemoteCommunicationEventListener
   * Executed when a digitized card has been successfully provisioned
   *
   * @param digitizedCard - A digitized card object
   * @param cardId - Card identifier of the new provisioned card
   */

  @Override
  public void onProvisionSucceeded(DigitizedCard digitizedCard, String cardId) {

    try {

      /* Serialize and save card profile */
      DigitizedCardJson dcJson = new DigitizedCardJson();
      byte[] jsonProfileBytes = dcJson.getContent(digitizedCard);

      // The profile is stored before the listener is notified, so a completed provision always has
      // a profile in the database.
      database
        .saveCardProfile(cardId, jsonProfileBytes, digitizedCard.getVersion().toString());

      /* Notify the listener that the provision has been completed */
      eventListener.onCardProvisionCompleted(cardId);

    } catch (GeneralSecurityException e) {
      // Any GeneralSecurityException from serializing or saving is reported as a provision
      // failure, with the exception message as the detail code, and onCardProvisionCompleted is
      // not called.
      String errorCode = String.valueOf(ErrorCode.ROLLOVER_IN_PROGRESS);
      String detailledCode = e.getMessage();
      eventListener.onCardProvisionFailure(errorCode, detailledCode, e);

    }
  }

  /**
   * Executed when setting the pin has been successfully handled
   * @param cardId - Card identifier of the card for which the pin is being set
   */
  @Override
  public void onSetCardPinSucceeded(String cardId) {
    // Credentials are discarded before the listener is notified, so the listener already sees the
    // old credentials as unusable.
    discardUnusedCredentials(cardId);
    eventListener.onCardPinSetCompleted(cardId);
  }

  /**
   * Executed when setting the card pin has failed
   * @param cardId - Card identifier of the card for which the pin is being set
   * @param errorCode - Error code
   * @param detailLevelErrorCode - Detail level error code
   * @param errorMessage - Descriptive error message
   * @param e - Exception that caused the failure
   */
  @Override
  public void onSetCardPinFailed(String cardId, int errorCode, String detailLevelErrorCode, String errorMessage, Exception e) {
    eventListener.onCardPinSetFailed(cardId, errorCode, detailLevelErrorCode, errorMessage, e);
  }

  @Override
  public void onSetWalletPinFailed(int errorCode, String detailLevelErrorCode, String errorMessage, Exception e) {
    eventListener.onSetWalletPinFailed(errorCode, detailLevelErrorCode, errorMessage, e);
  }

  @Override
  public void onChangeCardPinFailed(String cardId, int errorCode, String detailLevelErrorCode, String errorMessage, Exception e) {
    eventListener.onCardPinChangeFailed(cardId, errorCode, detailLevelErrorCode, errorMessage, e);

  }

  @Override
  public void onChangeWalletPinFailed(int errorCode, String detailLevelErrorCode, String errorMessage, Exception e) {
    eventListener.onWalletPinChangeFailed(errorCode, detailLevelErrorCode, errorMessage, e);
  }

  @Override
  public void onChangeCardPinSucceeded(String cardId) {
    discardUnusedCredentials(cardId);
    eventListener.onCardPinChangeCompleted(cardId);
  }

  @Override
  public void onChangeWalletPinSucceeded() {
    // A wallet PIN change affects every card, so unused credentials of all cards are discarded.
    discardAllUnusedCredentials();
    eventListener.onWalletPinChangeCompleted();
  }

  @Override
  public void onSetWalletPinSucceeded() {
    discardAllUnusedCredentials();
    eventListener.onSetWalletPinCompleted();
  }

  /**
   * Executed when credentials replenishment is successfully completed
   * @param cardId Identifier of the card recognized by the wallet
   * @param taskId Correlation identifier between a request message and response message
   * @param singleUseKeys New single use keys for the card
   */
  @Override
  public void onReplenishSucceeded(final String cardId, final String taskId, List<SingleUseKey> singleUseKeys)
  {
    // Any existing credential whose status is not UNUSED_ACTIVE is marked for removal. Unused
    // active credentials stay alongside the new ones.
    List<String> transactionCredentialIdsToDelete = new ArrayList<String>();
    List<TransactionCredentialInfo> newTransactionCredentials = new ArrayList<TransactionCredentialInfo>();

    List<String> transactionCredentialIds = database.getTransactionCredentialIdsForCardId(cardId);

    for(String transactionCredentialId : transactionCredentialIds ) {
      int status = database.getTransactionCredentialStatusForCardId(cardId, transactionCredentialId);
      if(status != SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue() ) {
        transactionCredentialIdsToDelete.add(transactionCredentialId);
      }
    }

    // With a null key list, nothing is deleted or saved, and the listener is told zero keys
    // arrived.
    if( singleUseKeys != null ) {
      for( SingleUseKey singleUseKey : singleUseKeys ) {
        final SingleUseKey key = singleUseKey;

        String infoHex = (Integer.toHexString(key.getAtc()));
        // Left-pads the hex ATC to four characters; for example, ATC 26 gives "1a", which becomes
        // "001a". The ATC must fit in 16 bits: a hex string longer than four characters makes
        // substring throw StringIndexOutOfBoundsException and aborts the whole replenishment
        // before anything is saved.
        infoHex = "0000".substring(infoHex.length()) + infoHex;

        // The credential id is the card id, the padded ATC and six zeros; for example, card "C1"
        // with ATC 26 gives "C1001a000000". Two keys with the same ATC therefore get the same id.
        final String transactionCredentialId = cardId + infoHex + "000000";
        // The timestamp is taken once per key, so getTimestamp and getTimeStamp return the same
        // value however often they are called.
        Date curTime = new Date(System.currentTimeMillis());
        final String formattedDate = TimeUtils.getFormattedDate(curTime);

        SingleUseKey skey = new SingleUseKey()
        {
          @Override
          public final String getId()
          {
            return transactionCredentialId;
          }

          @Override
          public final byte[] getInfo()
          {
            // Every replenished key reports these fixed info bytes, whatever the received key
            // holds.
            return ByteArray.of("56").getBytes(); /* TYPE 56 */
          }

          @Override
          public final byte[] getSukContactlessUmd()
          {
            return key.getSukContactlessUmd();
          }

          @Override
          public final byte[] getSukRemotePaymentUmd()
          {
            return key.getSukRemotePaymentUmd();
          }

          @Override
          public final byte[] getSessionKeyContactlessMd()
          {
            return key.getSessionKeyContactlessMd();
          }

          @Override
          public final byte[] getSessionKeyRemotePaymentMd()
          {
            return key.getSessionKeyRemotePaymentMd();
          }

          @Override
          public final byte[] getSessionKeyContactlessUmd()
          {
            return key.getSessionKeyContactlessUmd();
          }

          @Override
          public final byte[] getSessionKeyRemotePaymentUmd()
          {
            return key.getSessionKeyRemotePaymentUmd();
          }

          @Override
          public final byte[] getIdn()
          {
            return key.getIdn();
          }

          @Override
          public final int getAtc()
          {
            return key.getAtc();
          }

          @Override
          public final byte[] getHash()
          {
            return ByteArray.of("0000").getBytes();
          }

          @Override
          public final void wipe()
          {
            return;
          }

          @Override
          public final void setStatus(int status)
          {
            key.setStatus(status);
          }

          @Override
          public final String getTimestamp()
          {
            return formattedDate;
          }
        };

        TransactionCredentialInfo transactionCredentialInfo = new TransactionCredentialInfo() {
          @Override
          public final String getCardId() {
            return cardId;
          }

          @Override
          public final String getTransactionCredentialId() {
            return transactionCredentialId;
          }

          @Override
          public final int getTransactionCredentialStatus() {
            // Every replenished credential is stored as UNUSED_ACTIVE, whatever status the
            // received key carries.
            return SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
          }

          @Override
          public final int getAtc() {
            return skey.getAtc();
          }

          @Override
          public final String getTimeStamp() {
            return formattedDate;
          }

          @Override
          public final byte[] getSerializedTransactionCredential() {
            // Serialized from the wrapper rather than the received key, so the stored bytes carry
            // the generated id and timestamp.
            return SingleUseKeyImpl.serialize(skey);
          }
        };
        newTransactionCredentials.add(transactionCredentialInfo);
      }
      // The current profile version is stored with the new credentials.
      String cardProfileVersion = this.database.getCardProfileVersionByCardId(cardId);
      // Old credentials are removed and new ones stored in a single database call, so both lists
      // must be complete before this point.
      this.database.wipeOldAndSaveNewTransactionCredentialsForCardId(cardId, transactionCredentialIdsToDelete, cardProfileVersion, newTransactionCredentials);
    }

    // Reports how many keys arrived, not how many credentials were deleted.
    eventListener.onReplenishCompleted(cardId, singleUseKeys == null ? 0 : singleUseKeys.size());
  }

  /**
   * Executed when credentials replenishment has failed
   * @param cardId Identifier of the card recognized by the wallet
   * @param taskId Correlation identifier between a request message and response message
   * @param detailLevelErrorCode - Detail level error code
   * @param errorMessage - Descriptive error message
   * @param e - Exception that caused the failure
   */
  @Override
  public void onReplenishFailed(String cardId, String taskId, String detailLevelErrorCode, String errorMessage, Exception e) {
    // taskId is not passed on to the listener.
    eventListener.onReplenishFailed(cardId, detailLevelErrorCode, errorMessage, e);
  }

  /**
   * Executed by the RemoteCommunicationManager to notify the user that
   * the delete card operation failed
   * @param cardId Identifier of the card recognized by the wallet
   * @param taskId Correlation identifier between a request message and response message
   * @param detailLevelErrorCode - Detail level error code
   * @param errorMessage - Descriptive error message
   * @param e - Exception that caused the failure
   */
  @Override
  public void onDeleteCardFailed(String cardId, String taskId, String detailLevelErrorCode, String errorMessage, Exception e) {

    eventListener.onDeleteCardFailed(cardId, detailLevelErrorCode, errorMessage, e);
  }

  /**
   * Executed by the RemoteCommunicationManager to notify the user that
   * the delete card operation has been successfully completed.
   * All card data is deleted locally by the SDK.
   * @param cardId Identifier of the card recognized by the wallet
   * @param taskId Correlation identifier between a request message and response message
   */

  @Override
  public void onDeleteCardSuccess(String cardId, String taskId) {

    // Logs and credentials are wiped before the profile; the listener is notified only after all
    // three wipes.
    this.database.wipeTransactionLogsForCardId(cardId);
    this.database.wipeTransactionCredentialsForCardId(cardId);
    this.database.wipeCardProfileAndRelatedData(cardId);

    eventListener.onDeleteCardCompleted(cardId);
  }

  /**
   * Executed by the RemoteCommunicationManager to notify the user that
   * the task status has been successfully completed
   * @param taskId Correlation identifier of the payload.
   */
  @Override
  public void onTaskStatusReceived(String taskId) {
    eventListener.onTaskStatusCompleted(taskId);
  }

  /**
   * Executed by the RemoteCommunicationManager to notify the user that
   * the task status request has failed.
   * @param errorCode - Error code
   * @param errorMessage - Descriptive error message
   * @param e - Exception that caused the failure
   */
  @Override
  public void onTaskStatusReceivedFailure(String errorCode, String errorMessage, Exception e) {
    eventListener.onTaskStatusFailed(errorCode, errorMessage, e);
  }

  /**
   * The system health request has failed
   *
   * @param errorMessage - Simple string of the failure
   */
  @Override
  public void onSystemHealthFailure(String errorMessage, String errorCode, Exception e) {
    eventListener.onSystemHealthFailure(errorMessage, errorCode, e);
  }

  /**
   * The system health request has been successfully completed
   */
  @Override
  public void onSystemHealthCompleted() {
    eventListener.onSystemHealthCompleted();
  }

  /**
   * Executed when the PIN of a card has been reset
   *
   * @param cardId The cardId of the reset card
   */
  @Override
  public void onCardPinReset(String cardId) {
    discardUnusedCredentials(cardId);
    eventListener.onCardMobilePinResetCompleted(cardId);
  }

  /**
   * Executed when the wallet PIN has been reset
   */
  @Override
  public void onWalletPinReset() {
    discardAllUnusedCredentials();
    eventListener.onWalletMobilePinResetCompleted();
  }

  /**
   * The provisioning process failed
   *
   * @param panSuffix PAN suffix of the card
   * @param errorCode Error code
   * @param msg       Error message
   * @param e         Exception that caused the error
   */
  @Override
  public void onProvisionFailure(String panSuffix, String errorCode, String msg, Exception e) {
    eventListener.onCardProvisionFailure(errorCode, msg, e);
  }

  /**
   * Received a callback indicating a request session has been successfully completed.
   *
   */
  @Override
  public void onRequestSessionSuccess() {
    eventListener.onRequestSessionCompleted();
  }

  /**
   * The request session has failed.
   *
   * @param errorMessage Error message detailing the session failure
   * @param errorCode    Error code
   */
  @Override
  public void onRequestSessionFailure(String errorMessage, String errorCode, Exception e) {
    eventListener.onRequestSessionFailed(errorMessage, errorCode, e);
  }

  /**
   * The change card mobile pin delay has been initiated
   * @param timerDuration The duration of the delay to show to the user
   * @param timerUnit The time unit of the delay to show to the user
   */
  @Override
  public void onChangeCardMobilePinStarted(String timerDuration, String timerUnit) {
    eventListener.onChangeCardMobilePinStarted(timerDuration, timerUnit);
  }

  /**
   * The change wallet mobile pin delay has been initiated
   * @param timerDuration The duration of the delay to show to the user
   */
  @Override
  public void onChangeWalletMobilePinStarted(String timerDuration) {
    eventListener.onChangeWalletMobilePinStarted(timerDuration);
  }

  /**
   * Suspend the card management requests while the keys are rolled over.
   */
  public void suspendInteractions() {
    rolloverInProgress = true;
  }

  /**
   * Resume the card management requests once the key rollover has ended.
   */
  public void resumeInteractions() {
    rolloverInProgress = false;
  }

  /**
   * @throws RolloverInProgressException Rollover in progress error
   */
  private void ensureNoRollover() throws RolloverInProgressException {

    // Guards the public request methods. The remote callbacks never check this flag.
    if (rolloverInProgress) {

      throw new RolloverInProgressException("Rollover in progress");
    }
  }

  private void discardAllUnusedCredentials()
  {
    List<String> cardIds = database.getAllCardIds();

    // No cards at all, or a null list, is treated as nothing to discard.
    if (cardIds == null || cardIds.isEmpty())
    {
      return;
    }

    for (String cardId : cardIds)
    {
      discardUnusedCredentials(cardId);
    }
  }

  /**
   * Mark every unused active transaction credential of the card as discarded
   */
  private void discardUnusedCredentials(String cardId)
  {
    List<String> transactionCredentials = database.getTransactionCredentialIdsForCardId(cardId);

    for (String tcId : transactionCredentials)
    {
      SingleUseKeyStatus.Status stat = SingleUseKeyStatus.Status.fromValue(database.getTransactionCredentialStatusForCardId(cardId, tcId));
      // The credential is read for every id but deserialized only when it is unused and active.
      byte[] stk = database.getTransactionCredentialForCardId(cardId, tcId);
      if (stat == SingleUseKeyStatus.Status.UNUSED_ACTIVE)
      {
        SingleUseKey mdsk = SingleUseKeyImpl.fromValue(stk);
        Date curTime = new Date(System.currentTimeMillis());
        String cTimestamp = TimeUtils.getFormattedDate(curTime);
        // The update is keyed by ATC, not by credential id. The credential becomes
        // UNUSED_DISCARDED, stamped with the current time. Credentials in any other status are
        // left unchanged.
        database.updateTransactionCredentialStatusForCardId(cardId, mdsk.getAtc(), SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), cTimestamp);
      }
    }
  }

}
