/*
 * Supplies the payment engine with per-transaction session keys taken from the card's single-use
 * keys. hasValidCredentialsFor picks the card's next available single-use key and stores it in
 * mSingleUseKey. getCredentials then reads that same key without a null check, so it must be
 * called afterwards. getCredentials chooses the Md and Umd keys by scope, CVM model and cardholder
 * validator, and starts a background thread that marks the key as used.
 * buildTransactionCredentials then packs the keys with the ATC and IDN and wipes the held key,
 * while getDummyCredentials returns random credentials built the same way.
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
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

public class TransactionCredentialsManager implements com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager,
        TransactionCredentialManager {

    final CardInternal mCard;
    /**
     * Key chosen by the latest hasValidCredentialsFor call; getCredentials reads it, and
     * buildTransactionCredentials wipes it and resets it to null, so each key serves at most one
     * build.
     */
    protected SingleUseKey mSingleUseKey = null;

    private final TransactionCrypto mTransactionCrypto;
    private CredentialsAccessibilityPolicy mCredentialsAccessibilityPolicies;
    private PinDataProvider mPinDataProvider;
    private LogUtils mLogUtils;

    public TransactionCredentialsManager(final CardInternal card, final TransactionCrypto transactionCrypto, final PinDataProvider pinDataProvider,
                                         final CredentialsAccessibilityPolicy credentialsAccessibilityPolicy) {

        mLogUtils = LogUtils.getInstance("SDK | " + TransactionCredentialsManager.class.getName());
        mTransactionCrypto = transactionCrypto;
        mCard = card;
        mPinDataProvider = pinDataProvider;
        mCredentialsAccessibilityPolicies = credentialsAccessibilityPolicy;
    }

    @Override
    public boolean hasValidCredentialsFor(CredentialsScope credentialsScope) {
        mLogUtils.beginLog("hasValidCredentialsFor");

        mLogUtils.debugLog("credentialsScope= " + credentialsScope);

        // Replaces any key held before. The key stored here is the one getCredentials will later
        // use, even when this method goes on to return false because a session key is missing.
        mSingleUseKey = mCard.getNextAvailableSingleUseKey();
        if (mSingleUseKey == null) {
            mLogUtils.debugLog("mSingleUseKey = null, returning false");
            mLogUtils.endLog("hasValidCredentialsFor");
            return false;
        }

        boolean validCredentials;
        CardCvmModel cardCvmModel;
        switch (credentialsScope) {
            case QRC:
            case CONTACTLESS:
                cardCvmModel = mCard.getCdCvmModel(PaymentContext.CONTACTLESS);
                // With the card-like CVM model only the contactless Md session key is checked,
                // whatever the cardholder validator is.
                if (cardCvmModel == CardCvmModel.CARD_LIKE) {
                    validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd());
                    mLogUtils.debugLog("validCredentials= " + validCredentials);
                    mLogUtils.endLog("hasValidCredentialsFor");
                    return validCredentials;
                }
                // For MOBILE_PIN the Umd part is a single-use key that getCredentials still
                // combines with the PIN, so that key must exist. For LOCALLY_VERIFIED_CDCVM a
                // ready Umd session key is required instead.
                switch (mCard.getCardholderValidator()) {
                    case MOBILE_PIN:
                        validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd())
                                && isValidCredentials(mSingleUseKey.getSukContactlessUmd());
                        mLogUtils.debugLog("validCredentials= " + validCredentials);
                        mLogUtils.endLog("hasValidCredentialsFor");
                        return validCredentials;
                    case LOCALLY_VERIFIED_CDCVM:
                        validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd())
                                && isValidCredentials(mSingleUseKey.getSessionKeyContactlessUmd());
                        mLogUtils.debugLog("validCredentials= " + validCredentials);
                        mLogUtils.endLog("hasValidCredentialsFor");
                        return validCredentials;
                }
            case DSRP:
                // Same pairing rule as contactless, applied to the remote-payment Md key and the
                // remote-payment Umd key or single-use key.
                switch (mCard.getCardholderValidator()) {
                    case MOBILE_PIN:
                        validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentMd())
                                && isValidCredentials(mSingleUseKey.getSukRemotePaymentUmd());
                        mLogUtils.debugLog("validCredentials= " + validCredentials);
                        mLogUtils.endLog("hasValidCredentialsFor");
                        return validCredentials;
                    case LOCALLY_VERIFIED_CDCVM:
                        validCredentials = isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentMd())
                                && isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentUmd());
                        mLogUtils.debugLog("validCredentials= " + validCredentials);
                        mLogUtils.endLog("hasValidCredentialsFor");
                        return validCredentials;
                    default:
                        break;
                }
            default:
                break;
        }
        // Reached for scopes other than QRC, CONTACTLESS and DSRP, and for validators that have no
        // case above.
        return false;
    }

    private boolean isValidCredentials(byte[] data) {
        mLogUtils.beginLog("isValidCredentials");

        // An empty array counts as missing just like null, so a key field of zero length reports
        // invalid.
        boolean isValidCredentials = (data != null && data.length != 0);

        mLogUtils.debugLog("isValidCredentials= " + isValidCredentials);
        mLogUtils.endLog("isValidCredentials");
        return isValidCredentials;
    }

    @Override
    public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange transactionRange, CredentialsScope credentialsScope) {
        mLogUtils.beginLog("areUmdCredentialsSubjectToCvmFor");

        // Only the scope decides the answer; transactionRange is not consulted. Umd credentials
        // need CVM exactly when the policy says they are not accessible without CD-CVM.
        boolean areUmdCredentialsSubjectToCvmFor = !mCredentialsAccessibilityPolicies.areCredentialsAccessibleWithoutCdCvm(credentialsScope);

        mLogUtils.debugLog("UmdCredentialsSubjectToCvmFor= " + areUmdCredentialsSubjectToCvmFor);
        mLogUtils.endLog("areUmdCredentialsSubjectToCvmFor");
        return areUmdCredentialsSubjectToCvmFor;
    }

    @Override
    public TransactionCredentials getCredentials(CredentialsScope credentialsScope) {
        mLogUtils.beginLog( "getCredentials");

        mLogUtils.debugLog("CredentialsScope= " + credentialsScope);

        LocalDekEncryptedData umdSessionKey = null;
        LocalDekEncryptedData encryptedSingleUseKeyUmd = null;

        // QRC is handled as contactless: both use the contactless keys and are marked
        // USED_FOR_CONTACTLESS.
        if ((credentialsScope == CredentialsScope.CONTACTLESS) || (credentialsScope == CredentialsScope.QRC)) {

            switch (mCard.getCardholderValidator()) {
                case MOBILE_PIN:
                    encryptedSingleUseKeyUmd = new LocalDekEncryptedData(mSingleUseKey.getSukContactlessUmd());

                    CardCvmModel cardCvmModel = mCard.getCdCvmModel(PaymentContext.CONTACTLESS);
                    // Under the card-like model a stored contactless Umd session key is used
                    // directly. Without one, 16 random bytes are encrypted, so this path always
                    // yields a Umd key.
                    if (cardCvmModel == CardCvmModel.CARD_LIKE) {
                        if (isValidCredentials(mSingleUseKey.getSessionKeyContactlessUmd())) { // use card SessionKeyUmd
                            umdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessUmd());
                            break;
                        } else {// else generate random.
                            umdSessionKey = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
                            break;
                        }
                    }
                    // Otherwise the Umd session key is derived from the single-use key and the
                    // PIN. A null result from the derivation makes getCredentials return null.
                    umdSessionKey = fromSingleUseKeyToSessionKey(encryptedSingleUseKeyUmd);
                    break;
                case LOCALLY_VERIFIED_CDCVM:
                    umdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessUmd());
                    break;
                default:
                    break;
            }

            // The key is marked as used on a separate thread before the Umd key is checked, so it
            // is consumed even when this call returns null.
            new AsyncTransactionCredentialsMarker(mCard, mSingleUseKey.getAtc()).markAsUsed(credentialsScope);
            if (umdSessionKey != null) {
                LocalDekEncryptedData mdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessMd());
                TransactionCredentials transactionCredentials = buildTransactionCredentials(mdSessionKey, umdSessionKey);

                mLogUtils.endLog("getCredentials");
                return transactionCredentials;
            } else {
                mLogUtils.endLog("umdSessionKey = null, returning null");
                return null;
            }
        }

        // Any scope other than CONTACTLESS and QRC reaches this remote-payment path and is marked
        // as DSRP.
        switch (mCard.getCardholderValidator()) {
            case MOBILE_PIN:
                encryptedSingleUseKeyUmd = new LocalDekEncryptedData(mSingleUseKey.getSukRemotePaymentUmd());
                umdSessionKey = fromSingleUseKeyToSessionKey(encryptedSingleUseKeyUmd);
                break;
            case LOCALLY_VERIFIED_CDCVM:
                umdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyRemotePaymentUmd());
                break;
            default:
                break;
        }

        new AsyncTransactionCredentialsMarker(mCard, mSingleUseKey.getAtc()).markAsUsed(CredentialsScope.DSRP);
        if (umdSessionKey != null) {
            LocalDekEncryptedData mdSessionKey = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyRemotePaymentMd());
            TransactionCredentials transactionCredentials = buildTransactionCredentials(mdSessionKey, umdSessionKey);

            mLogUtils.endLog("umdSessionKey");
            return transactionCredentials;
        } else {
            mLogUtils.endLog("umdSessionKey = null, returning null");
            return null;
        }
    }

    @Override
    public TransactionCredentials getDummyCredentials() {
        mLogUtils.beginLog("getDummyCredentials");

        // Each call uses fresh random keys: 16 bytes each for the Md and Umd session keys and 8
        // bytes for the IDN, all passed through encryptSessionKey. The ATC is fixed at 0x0001.
        LocalDekEncryptedData mdSessionKey = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        LocalDekEncryptedData umdSessionKey = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        LocalDekEncryptedData idn = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(8));
        byte[] atc = {0, 1};

        TransactionCredentials transactionCredentials = new TransactionCredentials(atc, idn.getEncryptedData(), mdSessionKey.getEncryptedData(), umdSessionKey.getEncryptedData());

        mLogUtils.endLog("getDummyCredentials");
        return transactionCredentials;
    }

    /**
     * True only when a provider exists and it returns an encrypted current PIN;
     * fromSingleUseKeyToSessionKey checks this before deriving.
     */
    boolean isEncryptedPinAvailable() {
        mLogUtils.beginLog( "isEncryptedPinAvailable");

        if (mPinDataProvider != null && mPinDataProvider.getEncryptedCurrentPin() != null) {
            mLogUtils.debugLog( "true");
            mLogUtils.endLog( "isEncryptedPinAvailable");
            return true;
        } else {
            mLogUtils.debugLog( "false");
            mLogUtils.endLog( "isEncryptedPinAvailable");
            return false;
        }
    }

    /**
     * Has three outcomes. A null input yields a new wrapper around 16 random bytes, and a missing
     * PIN returns the input single-use key unchanged. Otherwise the crypto component derives the
     * session key from the PIN and the key, and a GeneralSecurityException becomes null.
     */
    LocalDekEncryptedData fromSingleUseKeyToSessionKey(LocalDekEncryptedData encryptedSingleUseKey) {
        mLogUtils.beginLog( "fromSingleUseKeyToSessionKey");

        LocalDekEncryptedData sessionKey;

        if (encryptedSingleUseKey == null) {
            mLogUtils.debugLog( "Single Use Key not available for the transaction, returning random");
            mLogUtils.endLog( "fromSingleUseKeyToSessionKey");
            return new LocalDekEncryptedData(ByteArrayUtils.getRandomByteArray(16));
        } else if (!isEncryptedPinAvailable()) {
            mLogUtils.debugLog( "PIN not available for XOR. Generating random credentials");
            mLogUtils.endLog( "fromSingleUseKeyToSessionKey");
            return encryptedSingleUseKey;
        }

        try {
            sessionKey = mTransactionCrypto.deriveSessionKeyFromSingleUseKey(mPinDataProvider, encryptedSingleUseKey);
        } catch (GeneralSecurityException e) {
            // Callers treat null as failure, and getCredentials then returns null.
            return null;
        }

        mLogUtils.endLog( "fromSingleUseKeyToSessionKey");

        return sessionKey;
    }

    TransactionCredentials buildTransactionCredentials(LocalDekEncryptedData mdSessionKey, LocalDekEncryptedData umdSessionKey) {
        mLogUtils.beginLog( "buildTransactionCredentials");

        // Without a current key there is no ATC or IDN to use, so random dummy credentials are
        // returned instead.
        if (mSingleUseKey == null) {
            mLogUtils.debugLog( "mSingleUseKey == null, returning dummy credentials");
            mLogUtils.endLog( "buildTransactionCredentials");
            return getDummyCredentials();
        }

        TransactionCredentials transactionCredentials = new TransactionCredentials(
                prepareAtc(mSingleUseKey.getAtc()),
                mSingleUseKey.getIdn(),
                mdSessionKey.getEncryptedData(),
                umdSessionKey.getEncryptedData());

        // wipe the single use key and clear the transaction cache once the credentials are built
        mSingleUseKey.wipe();
        // Clearing the field means the next build needs another hasValidCredentialsFor call to
        // pick a key. clearTransactionCache is then called on the card.
        mSingleUseKey = null;
        mCard.clearTransactionCache();

        mLogUtils.endLog( "buildTransactionCredentials");
        return transactionCredentials;
    }

    private byte[] prepareAtc(int atc) {
        mLogUtils.beginLog( "prepareAtc");

        mLogUtils.debugLog( "atc= " + atc);

        String hexAtc = Integer.toHexString(atc);

        // Left-pads the hex to four digits so the ATC always becomes two bytes. For example, ATC
        // 26 gives "1a", which is padded to "001a" and becomes the bytes 0x00 0x1A. An ATC above
        // 0xFFFF, or a negative one, has more than four hex digits, and substring then throws
        // StringIndexOutOfBoundsException.
        hexAtc = "0000".substring(hexAtc.length()) + hexAtc;

        mLogUtils.debugLog( "prepared Atc= " + hexAtc);
        mLogUtils.endLog( "prepareAtc");

        return ByteArray.of(hexAtc).getBytes();
    }

    /**
     * Each marking gets its own HandlerThread at background priority. Each instance is started
     * once and stops itself after updating the key status.
     */
    private class AsyncTransactionCredentialsMarker extends HandlerThread {

        private int mAtc;
        /**
         * Shadows the outer mCard, so the thread keeps its own reference and clears it when done.
         */
        private CardInternal mCard;
        private CredentialsScope mCredentialsScope;

        AsyncTransactionCredentialsMarker(final CardInternal card, int atc) {
            super(AsyncTransactionCredentialsMarker.class.getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mCard = card;
            mAtc = atc;
        }

        /**
         * The scope is set before start() because onLooperPrepared reads it on the new thread.
         */
        void markAsUsed(CredentialsScope credentialsScope) {
            mCredentialsScope = credentialsScope;
            start();
        }

        /**
         * Runs on the new thread once its looper is ready. No messages are posted to this thread;
         * all of its work happens here.
         */
        @Override
        public void onLooperPrepared() {
            // Release CPU time before updating the key status
            Thread.yield();
            // For contactless
            if ((mCredentialsScope == CredentialsScope.CONTACTLESS) || (mCredentialsScope == CredentialsScope.QRC)) {
                // The status is keyed by the ATC captured at construction, not by the outer
                // mSingleUseKey, which may already be wiped and null by the time this runs.
                mCard.updateTransactionCredentialStatus(mAtc, SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS);
            } else {
                // For DSRP
                mCard.updateTransactionCredentialStatus(mAtc, SingleUseKeyStatus.Status.USED_FOR_DSRP);
            }
            // Drops the references and calls quitSafely to end the looper, so the thread finishes
            // after this single update.
            mCard = null;
            mAtc = 0;
            quitSafely();
        }

    }
}
