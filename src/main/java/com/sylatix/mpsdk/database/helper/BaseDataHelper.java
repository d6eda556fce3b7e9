/*
 * Base for table helpers: it encrypts and decrypts stored values through DatabaseCrypto and sends
 * checksum and tamper checks to a TamperProcessor built from the database context. Subclasses
 * supply processTamperDetection. verifyDataTamperAsync runs that check on an
 * AsyncTamperVerificationThread, but only when a security incident service was supplied and the
 * access flag is clear. The flag is an AtomicBoolean used as a non-blocking lock: acquireLock and
 * releaseLock flip it with compareAndSet, and isLocked reads it.
 */
package com.sylatix.mpsdk.database.helper;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.database.TamperProcessor;
import com.sylatix.mpsdk.database.models.DatabaseContext;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseDataHelper {
    final LogUtils mLogUtils = LogUtils.getInstance("DATABASE");
    final DatabaseCrypto mDatabaseCrypto;
    final DatabaseHelper mDatabaseHelper;
    private final TamperProcessor mTamperProcessor;
    private AtomicBoolean accessLock;

    BaseDataHelper(DatabaseContext databaseContext) {
        mDatabaseCrypto = databaseContext.getDatabaseCrypto();
        mDatabaseHelper = databaseContext.getDatabaseHelper();
        mTamperProcessor = new TamperProcessor(mDatabaseCrypto, databaseContext.getSecurityIncidentService());
        accessLock = new AtomicBoolean(false);
    }

    DstDekEncryptedData encryptDataForStorage(byte[] data) {
        try {
            final DstDekEncryptedData encryptedData = mDatabaseCrypto.encryptDataForStorage(data);
            // Rewraps the result's encrypted bytes in a new DstDekEncryptedData. On
            // GeneralSecurityException it logs and returns null, so callers must handle a null
            // result.
            return new DstDekEncryptedData(encryptedData.getEncryptedData());
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog("Error in encryptDataForStorage: ", e);
            return null;
        }
    }

    byte[] unEncryptDataForStorage(DstDekEncryptedData dataFromDatabase) {
        try {
            ByteArray dfdb = ByteArray.of(dataFromDatabase.getEncryptedData());
            mLogUtils.debugLog("dataFromDatabase unEncryptDataForStorage(): " + dfdb.toHexString());
            mLogUtils.debugLog("dataFromDatabase length unEncryptDataForStorage(): " + dfdb.getLength());
            return mDatabaseCrypto.unencryptStoredDataForUse(new DstDekEncryptedData(dfdb.getBytes()));
        } catch (GeneralSecurityException e) {
            mLogUtils.errorLog(e, "Error in unEncryptDataForStorage");
            return null;
        }
    }

    /**
     * getBytes() uses the platform default charset, so the bytes later passed for verification
     * must be encoded the same way, or the MACs will not match.
     */
    byte[] calculateChecksum(String unprotectedData) {
        return mTamperProcessor.calculateChecksum(unprotectedData.getBytes());
    }

    boolean verifyAndReportDataTamper(String tableName, byte[] storedChecksum, byte[] unprotectedData) {
        return mTamperProcessor.verifyAndReportDataTamper(tableName, storedChecksum, unprotectedData);
    }

    private boolean isTamperServiceEnabled() {
        return mTamperProcessor.isTamperDetectionOn();
    }

    void verifyDataTamperAsync() {
        if (isTamperServiceEnabled()) {
            // This is only a quick pre-check, and two callers can both pass it. The compareAndSet
            // in acquireLock then lets just one of the started threads run processTamperDetection.
            if (!isLocked()) {
                AsyncTamperVerificationThread t = new AsyncTamperVerificationThread(this);
                t.start();
            } else {
                mLogUtils.debugLog("Tamper verification already in progress for class =" + getClass().getSimpleName());
            }
        }
    }

    public abstract void processTamperDetection();

    /**
     * Only sets the flag and never waits; calling it while the flag is already set changes
     * nothing and returns false.
     */
    public boolean acquireLock() {
        return this.accessLock.compareAndSet(false, true);
    }

    public void releaseLock() {
        // Because this uses compareAndSet(true, false), calling it while the flag is already clear
        // changes nothing.
        this.accessLock.compareAndSet(true, false);
    }

    public boolean isLocked() {
        return this.accessLock.get();
    }
}
