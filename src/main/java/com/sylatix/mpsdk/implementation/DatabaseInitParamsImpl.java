/*
 * Holds the identifiers a database setup needs: two byte arrays fixed at construction, plus an RNS
 * id and a remote management URL that can be set later. isValid requires only the two constructor
 * arrays, so the settable pair may still be null when it passes. Every accessor logs the value it
 * touches before returning it, with byte arrays shown as hex. wipe passes all three arrays to
 * Utils.clearByteArray and drops the URL.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.database.DatabaseInitParams;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class DatabaseInitParamsImpl implements DatabaseInitParams {

    /**
     * Stored as given rather than copied, so wipe acts on the caller's array and the getter hands
     * back the same instance.
     */
    private final byte[] mCmsMpaId;
    private final byte[] mMpaFingerPrint;
    /**
     * Stays null until setRnsMpaId is called, and it is not part of the isValid check.
     */
    private byte[] mRnsMpaId;
    private String mUrlRemoteManagement;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + DatabaseInitParamsImpl.class.getName());

    public DatabaseInitParamsImpl(final byte[] cmsMpaId, final byte[] mpaFingerPrint) {
        mCmsMpaId = cmsMpaId;
        mMpaFingerPrint = mpaFingerPrint;
    }

    @Override
    public boolean isValid() {

        mLogUtils.beginLog("isValid");

        // Goes through the getters rather than the fields, so a validity check also writes both
        // ids as hex to the debug log. An empty array still counts as valid; only null fails.
        boolean valid = getCmsMpaId() != null
                && getMpaFingerPrint() != null;

        mLogUtils.debugLog("isValid= " + valid);
        mLogUtils.endLog("isValid");

        return valid;
    }

    @Override
    public byte[] getCmsMpaId() {

        mLogUtils.beginLog("getCmsMpaId");
        mLogUtils.debugLog("CmsMpaId= " + Utils.fromByteArrayToHexString(mCmsMpaId));
        mLogUtils.endLog("getCmsMpaId");

        return mCmsMpaId;
    }

    @Override
    public String getUrlRemoteManagement() {

        mLogUtils.beginLog("getUrlRemoteManagement");
        mLogUtils.debugLog("UrlRemoteManagement= " + mUrlRemoteManagement);
        mLogUtils.endLog("getUrlRemoteManagement");

        return mUrlRemoteManagement;
    }

    @Override
    public void setUrlRemoteManagement(String UrlRemoteManagement) {

        mLogUtils.beginLog("setUrlRemoteManagement");
        mLogUtils.debugLog("UrlRemoteManagement= " + UrlRemoteManagement);

        mUrlRemoteManagement = UrlRemoteManagement;

        mLogUtils.endLog("setUrlRemoteManagement");
    }

    @Override
    public byte[] getMpaFingerPrint() {

        mLogUtils.beginLog("getMpaFingerPrint");
        mLogUtils.debugLog("MpaFingerPrint= " + Utils.fromByteArrayToHexString(mMpaFingerPrint));
        mLogUtils.endLog("getMpaFingerPrint");

        return mMpaFingerPrint;
    }

    @Override
    public byte[] getRnsMpaId() {

        mLogUtils.beginLog("getRnsMpaId");
        mLogUtils.debugLog("RnsMpaId= " + Utils.fromByteArrayToHexString(mRnsMpaId));
        mLogUtils.endLog("getRnsMpaId");

        return mRnsMpaId;
    }

    @Override
    public void setRnsMpaId(byte[] rnsMpaId) {

        mLogUtils.beginLog("setRnsMpaId");
        mLogUtils.debugLog("RnsMpaId= " + Utils.fromByteArrayToHexString(rnsMpaId));

        mRnsMpaId = rnsMpaId;

        mLogUtils.endLog("setRnsMpaId");
    }

    public void wipe() {

        mLogUtils.beginLog("wipe");

        // The arrays are cleared in place instead of nulling the fields, because the two
        // constructor fields are final; the instance still references all three arrays afterward.
        Utils.clearByteArray(mCmsMpaId);
        Utils.clearByteArray(mRnsMpaId);
        Utils.clearByteArray(mMpaFingerPrint);

        mUrlRemoteManagement = null;

        mLogUtils.endLog("wipe");
    }
}
