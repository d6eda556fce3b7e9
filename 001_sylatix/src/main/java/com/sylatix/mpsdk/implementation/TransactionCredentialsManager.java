/*
 * Hands out per-transaction session keys taken from the card's current single use key.
 * hasValidCredentialsFor loads that key from the card into mSingleUseKey and checks the fields
 * needed for the scope and cardholder validator. getCredentials then reads the cached key, so it
 * relies on a prior successful check. It picks or derives the UMD key, starts a background thread
 * that marks the key's ATC as used, and calls buildTransactionCredentials. That method wipes and
 * drops the cached key and tells the card the credentials were consumed. When no key is cached,
 * random dummy credentials come back instead.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

public class TransactionCredentialsManager
  implements com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager, TransactionCredentialManager
{
  private SecurityCheck mCredentialsAccessibilityPolicies;
  final InternalCard mCard;
  private final TransactionCrypto mTransactionCrypto;
  private PinDataProvider mPinDataProvider;
  private LogUtils mLogUtils = LogUtils.getInstance(new StringBuilder().append("SDK | ").append(TransactionCredentialsManager.class.getName()).toString());
  protected SingleUseKey mSingleUseKey = null;

  public TransactionCredentialsManager(InternalCard card, TransactionCrypto transactionCrypto, PinDataProvider pinDataProvider, SecurityCheck credentialsAccessibilityPolicies)
  {
    this.mTransactionCrypto = transactionCrypto;
    this.mCard = card;
    this.mPinDataProvider = pinDataProvider;
    this.mCredentialsAccessibilityPolicies = credentialsAccessibilityPolicies;
  }

  /**
   * Answers false for every range and scope.
   */
  public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange range, CredentialsScope scope)
  {
    this.mCredentialsAccessibilityPolicies.isCompromised();
    return false;
  }

  /**
   * Packs the left-padded ATC, the IDN and both encrypted keys into one result. Only after that
   * does it wipe the key, null the field and call onCredentialsConsumed, so a second call without
   * a new hasValidCredentialsFor yields dummy credentials.
   */
  TransactionCredentials buildTransactionCredentials(LocalDekEncryptedData mdSessionKey, LocalDekEncryptedData umdSessionKey)
  {
    new StringBuilder("mdSessionKey=").append(Utils.fromByteArrayToHexString(umdSessionKey.getEncryptedData()));
    new StringBuilder("umdSessionKey= ").append(Utils.fromByteArrayToHexString(umdSessionKey.getEncryptedData()));
    // A null key means none was loaded or it was already consumed; random dummy credentials take
    // its place.
    if (this.mSingleUseKey == null)
    {
      return getDummyCredentials();
    }
    TransactionCredentials transactionCredentials = new TransactionCredentials(prepareAtc(this.mSingleUseKey.getAtc()), this.mSingleUseKey.getIdn(), mdSessionKey.getEncryptedData(), umdSessionKey.getEncryptedData());
    this.mSingleUseKey.wipe();
    this.mSingleUseKey = null;
    this.mCard.onCredentialsConsumed();
    return transactionCredentials;
  }

  /**
   * Any scope other than CONTACTLESS takes the remote payment (DSRP) path. Null comes back when
   * the validator is neither MOBILE_PIN nor LOCALLY_VERIFIED_CDCVM, or when PIN derivation fails.
   * Even then the key's ATC has already been marked used, because the marker starts before the
   * null check.
   */
  @Override
  public TransactionCredentials getCredentials(CredentialsScope scope)
  {
    new StringBuilder("CredentialsScope= ").append(scope);
    if (scope == CredentialsScope.CONTACTLESS)
    {
      LocalDekEncryptedData umdSessionKey = null;
      switch (this.mCard.getCardholderValidator())
      {
      case MOBILE_PIN:
      {
        LocalDekEncryptedData singleUseKey = new LocalDekEncryptedData(this.mSingleUseKey.getSukContactlessUmd());
        // If the model is not CARD_LIKE, the UMD single use key is combined with the PIN. If it is
        // CARD_LIKE, the stored UMD session key is used, or else 16 random bytes encrypted as a
        // session key, so no PIN is applied.
        if (this.mCard.getCdCvmModel(PaymentContext.CONTACTLESS) != CardCvmModel.CARD_LIKE)
        {
          umdSessionKey = fromSingleUseKeyToSessionKey(singleUseKey);
          break;
        }
        if (isValidCredentials(this.mSingleUseKey.getSessionKeyContactlessUmd()))
        {
          umdSessionKey = new LocalDekEncryptedData(this.mSingleUseKey.getSessionKeyContactlessUmd());
          break;
        }
        umdSessionKey = this.mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        break;
      }
      case LOCALLY_VERIFIED_CDCVM:
        umdSessionKey = new LocalDekEncryptedData(this.mSingleUseKey.getSessionKeyContactlessUmd());
        break;
      default:
        break;
      }
      // The marker copies the ATC now, before buildTransactionCredentials wipes and nulls
      // mSingleUseKey. The status update runs on its own thread, so this call does not wait for
      // it.
      new SingleUseKeyUsageMarker(this.mCard, this.mSingleUseKey.getAtc()).startForScope(CredentialsScope.CONTACTLESS);
      if (umdSessionKey != null)
        return buildTransactionCredentials(new LocalDekEncryptedData(this.mSingleUseKey.getSessionKeyContactlessMd()), umdSessionKey);
      return null;
    }
    LocalDekEncryptedData umdSessionKey = null;
    switch (this.mCard.getCardholderValidator())
    {
    case MOBILE_PIN:
      umdSessionKey = fromSingleUseKeyToSessionKey(new LocalDekEncryptedData(this.mSingleUseKey.getSukRemotePaymentUmd()));
      break;
    case LOCALLY_VERIFIED_CDCVM:
      umdSessionKey = new LocalDekEncryptedData(this.mSingleUseKey.getSessionKeyRemotePaymentUmd());
      break;
    default:
      break;
    }
    new SingleUseKeyUsageMarker(this.mCard, this.mSingleUseKey.getAtc()).startForScope(CredentialsScope.DSRP);
    if (umdSessionKey != null)
      return buildTransactionCredentials(new LocalDekEncryptedData(this.mSingleUseKey.getSessionKeyRemotePaymentMd()), umdSessionKey);
    return null;
  }

  /**
   * Builds 16-byte MD and UMD keys and an 8-byte IDN from random bytes, each passed through
   * encryptSessionKey, with fixed ATC bytes {0, 1}. It leaves the cached key and the card
   * untouched.
   */
  @Override
  public TransactionCredentials getDummyCredentials()
  {
    LocalDekEncryptedData mdSessionKey = this.mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
    LocalDekEncryptedData umdSessionKey = this.mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
    LocalDekEncryptedData idn = this.mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(8));
    return new TransactionCredentials(new byte[] { 0, 1 }, idn.getEncryptedData(), mdSessionKey.getEncryptedData(), umdSessionKey.getEncryptedData());
  }

  /**
   * Null input gives 16 random bytes wrapped without encryptSessionKey. With no stored PIN the
   * input is returned as is. A GeneralSecurityException gives null, which getCredentials turns
   * into a null result.
   */
  LocalDekEncryptedData fromSingleUseKeyToSessionKey(LocalDekEncryptedData encryptedSingleUseKey)
  {
    new StringBuilder("encryptedSingleUseKey= ").append(Utils.fromByteArrayToHexString(encryptedSingleUseKey.getEncryptedData()));
    if (encryptedSingleUseKey == null)
    {
      return new LocalDekEncryptedData(ByteArrayUtils.getRandomByteArray(16));
    }
    // Without a mobile PIN the single use key is handed on unchanged
    if (!isEncryptedPinAvailable())
    {
      return encryptedSingleUseKey;
    }
    LocalDekEncryptedData sessionKey;
    try
    {
      sessionKey = this.mTransactionCrypto.deriveSessionKeyFromSingleUseKey(this.mPinDataProvider, encryptedSingleUseKey);
    }
    catch (GeneralSecurityException e)
    {
      return null;
    }
    new StringBuilder("sessionKey= ").append(Utils.fromByteArrayToHexString(sessionKey.getEncryptedData()));
    return sessionKey;
  }

  /**
   * Reloads mSingleUseKey from the card as a side effect, which getCredentials depends on. A field
   * counts as valid when it is non-null and non-empty. Contactless with a CARD_LIKE model needs
   * only the MD session key. Otherwise mobile PIN needs the MD session key plus the UMD single use
   * key, and local CDCVM needs both session keys. DSRP checks the remote payment fields the same
   * way, and any other validator or scope gives false.
   */
  public boolean hasValidCredentialsFor(CredentialsScope scope)
  {
    new StringBuilder("credentialsScope= ").append(scope);
    this.mSingleUseKey = this.mCard.getSingleUseKey();
    if (this.mSingleUseKey == null)
      return false;
    switch (scope)
    {
    case CONTACTLESS:
      if (this.mCard.getCdCvmModel(PaymentContext.CONTACTLESS) == CardCvmModel.CARD_LIKE)
      {
        return isValidCredentials(this.mSingleUseKey.getSessionKeyContactlessMd());
      }
      switch (this.mCard.getCardholderValidator())
      {
      case MOBILE_PIN:
        return isValidCredentials(this.mSingleUseKey.getSessionKeyContactlessMd())
            && isValidCredentials(this.mSingleUseKey.getSukContactlessUmd());
      case LOCALLY_VERIFIED_CDCVM:
        return isValidCredentials(this.mSingleUseKey.getSessionKeyContactlessMd())
            && isValidCredentials(this.mSingleUseKey.getSessionKeyContactlessUmd());
      default:
        break;
      }
      // Reached only for an unhandled validator; the switch below also has no case for it, so the
      // result is false.
      break;
    case DSRP:
      break;
    default:
      return false;
    }
    switch (this.mCard.getCardholderValidator())
    {
    case MOBILE_PIN:
      return isValidCredentials(this.mSingleUseKey.getSessionKeyRemotePaymentMd())
          && isValidCredentials(this.mSingleUseKey.getSukRemotePaymentUmd());
    case LOCALLY_VERIFIED_CDCVM:
      return isValidCredentials(this.mSingleUseKey.getSessionKeyRemotePaymentMd())
          && isValidCredentials(this.mSingleUseKey.getSessionKeyRemotePaymentUmd());
    default:
      break;
    }
    return false;
  }

  /**
   * Both the provider and its encrypted current PIN must be present for the UMD key to be
   * PIN-derived.
   */
  boolean isEncryptedPinAvailable()
  {
    return (this.mPinDataProvider != null) && (this.mPinDataProvider.getEncryptedCurrentPin() != null);
  }

  private boolean isValidCredentials(byte[] credentials)
  {
    return (credentials != null) && (credentials.length != 0);
  }

  // Left-pads the hex ATC to four digits
  private byte[] prepareAtc(int atc)
  {
    // Example: atc 26 gives "1a", and "0000".substring(2) adds "00", giving "001a". Above 0xFFFF,
    // or for a negative atc, the hex string exceeds four digits and substring throws
    // StringIndexOutOfBoundsException.
    String hexAtc = Integer.toHexString(atc);
    return ByteArray.of(new StringBuilder("0000".substring(hexAtc.length())).append(hexAtc).toString()).getBytes();
  }

  // Marks the single use key as used on a background thread
  private class SingleUseKeyUsageMarker extends HandlerThread
  {
    private InternalCard card;
    private int atc;
    private CredentialsScope scope;

    SingleUseKeyUsageMarker(InternalCard card, int atc)
    {
      super(SingleUseKeyUsageMarker.class.getSimpleName(), 10);
      this.card = card;
      this.atc = atc;
    }

    /**
     * The scope must be set before start(), because onLooperPrepared reads it on the new thread.
     */
    final void startForScope(CredentialsScope scope)
    {
      this.scope = scope;
      start();
    }

    /**
     * Runs once on the new thread. It sets the status by ATC, drops its card reference and quits
     * the looper so the thread ends.
     */
    public void onLooperPrepared()
    {
      Thread.yield();
      this.card.setSingleUseKeyStatus(this.atc, this.scope == CredentialsScope.CONTACTLESS
          ? SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS
          : SingleUseKeyStatus.Status.USED_FOR_DSRP);
      this.card = null;
      this.atc = 0;
      quitSafely();
    }
  }
}
