package com.sylatix.mpsdk.database;

import com.sylatix.mpsdk.componentinterface.SecurityIncident;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentReasonCode;
import com.sylatix.mpsdk.componentinterface.SecurityIncidentService;
import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * The processor itself is the incident handed to the service, so getReason returns whichever
 * reason was set last before notifying.
 */
public class TamperProcessor implements SecurityIncident {

    private final DatabaseCrypto mDatabaseCrypto;

    private final LogUtils mLogUtils = LogUtils.getInstance("DATABASE");
    private SecurityIncidentService mSecurityIncidentService;
    private String securityIncidentReason;
    private String mTableName;

    public TamperProcessor(DatabaseCrypto dbc, SecurityIncidentService sis) {
        mSecurityIncidentService = sis;
        this.mDatabaseCrypto = dbc;
    }

    /**
     * Without a service no check runs and verifyAndReportDataTamper always returns false.
     */
    public boolean isTamperDetectionOn() {
        return mSecurityIncidentService != null;
    }

    /**
     * Calculates the MAC on unencrypted data and compares with the stored MAC.
     *
     * @param tableName       Name of the table
     * @param storedChecksum  Stored MAC
     * @param unProtectedData Data whose MAC has to be matched
     * @return true if the calculated MAC differs from the stored one, else false
     */
    private boolean verifyDataIntegrity(String tableName, byte[] storedChecksum, byte[] unProtectedData) {
        mTableName = tableName;
        byte[] calculatedChecksum = calculateChecksum(unProtectedData);

        if (calculatedChecksum != null)
            mLogUtils.debugLog("Calculated Checksum " + tableName + " : " + ByteArray.of(calculatedChecksum).toHexString());

        mLogUtils.debugLog("Stored Checksum : " + tableName + " : " + ByteArray.of(storedChecksum).toHexString());

        // True means mismatch; Arrays.equals treats two nulls as equal and null against non-null
        // as unequal.
        return !Arrays.equals(storedChecksum, calculatedChecksum);
    }

    /**
     * Notifies the security incident service that tamper has been detected.
     */
    private void notifyTamperDetection() {
        mSecurityIncidentService.onSecurityIncident(this);
    }

    @Override
    public SecurityIncidentReasonCode getReasonCode() {
        return SecurityIncidentReasonCode.DATABASE_TAMPER_DETECTED;
    }

    @Override
    public String getReason() {
        return securityIncidentReason;
    }

    public boolean verifyAndReportDataTamper(String tableName, byte[] storedChecksum, byte[] unProtectedData) {
        boolean tampered = false;
        if (isTamperDetectionOn()) {
            if (verifyDataIntegrity(tableName, storedChecksum, unProtectedData)) {
                mLogUtils.debugLog("TamperProcessor tablename TamperState.TAMPERED");
                // The reason must be set before notifying, because the service receives this
                // object and reads the reason through getReason.
                setSecurityIncidentReason("Data integrity check failed on database");
                notifyTamperDetection();
                tampered = true;
            }
        }
        return tampered;
    }

    public void setSecurityIncidentReason(String reason) {
        securityIncidentReason = reason;
    }

    /**
     * On GeneralSecurityException this reports an incident when detection is on and returns an empty array. During
     * verification against a non-empty stored MAC, that mismatch then reports a second incident.
     */
    public byte[] calculateChecksum(byte[] unProtectedData) {
        byte[] checksum = new byte[0];
        try {
            checksum = mDatabaseCrypto.generateMac(unProtectedData);
        } catch (GeneralSecurityException gse) {
            setSecurityIncidentReason("Failed to invoke data integrity check on the database");
            if (isTamperDetectionOn())
                notifyTamperDetection();
        }
        return checksum;
    }
}
