/*
 * Tracks which key id is current and which is being rolled in, keeping both ids as strings in
 * shared preferences under two configurable preference keys, and delegates key creation, removal
 * and re-encryption to a RolloverHelper. A rollover runs in order: startRollover creates a fresh
 * id and key and records it as the alternate, rolloverData moves each item from the current key to
 * the alternate, then rolloverComplete removes the old key and promotes the alternate, or
 * abandonRollover removes the alternate instead. The in-progress flag lives only in memory, so a
 * new instance always starts with it false.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyLifeCycleManagerImpl implements KeyLifeCycleManager {

    private static LogUtils sLogUtils = LogUtils.getInstance(new StringBuilder("ANDROID_CRYPTO | ")
            .append(KeyLifeCycleManagerImpl.class.getName()).toString());

    private String mKeystoreAlias;
    private String mAltKeyIdPreferenceKey;
    private String mCurrentKeyIdPreferenceKey;
    private SharedPreferences mSharedPreferences;

    /**
     * Set by startRollover and cleared by rolloverComplete and abandonRollover; it is not
     * persisted, so it can read false while an alternate id is still stored.
     */
    private boolean mIsRolloverInProgress = false;

    private RolloverHelper mRolloverHelper;

    public KeyLifeCycleManagerImpl(SharedPreferences sharedPreferences, RolloverHelper rolloverHelper,
                                   String currentKeyIdPreferenceKey, String keystoreAlias,
                                   String altKeyIdPreferenceKey) {
        mSharedPreferences = sharedPreferences;
        mRolloverHelper = rolloverHelper;
        mCurrentKeyIdPreferenceKey = currentKeyIdPreferenceKey;
        mKeystoreAlias = keystoreAlias;
        mAltKeyIdPreferenceKey = altKeyIdPreferenceKey;
    }

    @Override
    public byte[] getCurrentKeyId() {
        // With no current id stored, the empty default yields an empty array rather than null; ids
        // here and below convert between String and bytes with the platform default charset.
        String keyIdStr = mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, "");
        return keyIdStr.getBytes();
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public byte[] startRollover() {
        sLogUtils.beginLog("startRollover");

        // The flag is set before key creation and stays true even when an exception makes this
        // method return null.
        mIsRolloverInProgress = true;
        byte[] keyId = null;

        try {
            keyId = mRolloverHelper.createUniqueKeyId().getBytes();

            // The alternate id is committed before its key is created, so after a failed createKey
            // the preference still names that id and abandonRollover can pass it to removeKey.
            mSharedPreferences.edit().putString(mAltKeyIdPreferenceKey, new String(keyId)).commit();

            String keyIdStr = new String(keyId);
            mRolloverHelper.createKey(mKeystoreAlias, keyIdStr);

        } catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException | IllegalBlockSizeException |
                BadPaddingException | NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException
                | UnrecoverableEntryException gse) {
            gse.printStackTrace();
            sLogUtils.errorLog(gse, "error in startRollover");
            // Every GeneralSecurityException, whether listed in the first catch or caught by the
            // second, is logged and turned into a null result instead of being thrown.
            keyId = null;
        } catch ( GeneralSecurityException gse) {
            gse.printStackTrace();
            sLogUtils.errorLog(gse, "error in startRollover");
            keyId = null;
        } finally {
            sLogUtils.endLog("startRollover");
        }

        return keyId;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void rolloverComplete() {
        sLogUtils.beginLog("rolloverComplete");

        // The flag is cleared first, so it is false even if removing the old key throws.
        mIsRolloverInProgress = false;

        // Remove old key
        try {
            // On a first rollover no current id is stored, so removeKey receives null.
            String oldKeyId = mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null);

            // A KeyStoreException here is only printed; the alternate id is still promoted to
            // current and its reference removed, in two separate commits.
            mRolloverHelper.removeKey(oldKeyId);

        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Move alternate KeyId into mCurrent
        mSharedPreferences.edit().putString(mCurrentKeyIdPreferenceKey, mSharedPreferences.getString(mAltKeyIdPreferenceKey, null)).commit();

        // Remove alternate key reference
        mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();

        sLogUtils.endLog("rolloverComplete");
    }

    @Override
    public boolean isRolloverInProgress() {
        return mIsRolloverInProgress;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void abandonRollover() {
        sLogUtils.beginLog("abandonRollover");

        mIsRolloverInProgress = false;

        // Remove new key
        try {
            String altKeyId = mSharedPreferences.getString(mAltKeyIdPreferenceKey, null);
            // Because the reference removal sits in the same try, a KeyStoreException here leaves
            // the alternate id stored.
            mRolloverHelper.removeKey(altKeyId);

            // Remove mAltKeyId
            mSharedPreferences.edit().remove(mAltKeyIdPreferenceKey).commit();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } finally {

            sLogUtils.endLog("abandonRollover");
        }
    }

    @Override
    public boolean wipeKey() {
        sLogUtils.beginLog("wipeKey");

        // Both keys are removed before their references; a KeyStoreException from either skips the
        // reference removal and returns false, otherwise the result is whether the commit
        // succeeded.
        try {
            // Remove the current key
            String oldKeyId = mSharedPreferences.getString(mCurrentKeyIdPreferenceKey, null);
            mRolloverHelper.removeKey(oldKeyId);

            // Remove the alternate key
            String altKeyId = mSharedPreferences.getString(mAltKeyIdPreferenceKey, null);
            mRolloverHelper.removeKey(altKeyId);

            // Remove the current and alternate key references
            return mSharedPreferences.edit().remove(mCurrentKeyIdPreferenceKey).remove(mAltKeyIdPreferenceKey).commit();

        } catch (KeyStoreException ksge) {
            ksge.printStackTrace();
            sLogUtils.errorLog(ksge, "error in wipeKey");
            return false;
        } finally {

            sLogUtils.endLog("wipeKey");
        }
    }

    @Override
    public byte[] rolloverData(byte[] currentKeyId, byte[] alternateKeyId, byte[] dataEncryptedWithCurrentKey) throws GeneralSecurityException {
        sLogUtils.beginLog("rolloverData");

        sLogUtils.debugLog("currentKeyId= " + Utils.fromByteArrayToHexString(currentKeyId));
        sLogUtils.debugLog("alternateKeyId= " + Utils.fromByteArrayToHexString(alternateKeyId));
        sLogUtils.debugLog("dataEncryptedWithCurrentKey= " + Utils.fromByteArrayToHexString(dataEncryptedWithCurrentKey));

        // Each item is decrypted with the current id and re-encrypted with the alternate id, both
        // under the same keystore alias; any failure propagates to the caller.
        byte[] unencryptedData =
                mRolloverHelper.decryptData(mKeystoreAlias, new String(currentKeyId), dataEncryptedWithCurrentKey);

        byte[] reEncryptedData = mRolloverHelper.encryptData(mKeystoreAlias, new String(alternateKeyId), unencryptedData);

        sLogUtils.debugLog("reEncryptedData= " + Utils.fromByteArrayToHexString(reEncryptedData));

        sLogUtils.endLog("rolloverData");

        return reEncryptedData;
    }
}
