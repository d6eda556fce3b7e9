/*
 * Holds one single-use key record: an id, an info block, six optional key arrays, an idn, an atc
 * counter and a hash, whose field references are fixed at construction. Callers read the values
 * through getters that log their entry and exit, and some of those getters also write the value in
 * hex to the debug log. wipe releases the record by passing every array field to
 * Utils.clearByteArray. The static fromValue and serialize methods convert between this object and
 * a JSON byte form, both going through SingleUseKeyJson as the intermediate shape.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSONDeserializer;

/**
 * Implements SingleUseKey interface.
 */
public class SingleUseKeyImpl implements SingleUseKey {

    /**
     * Every field is final, so no reference changes after construction; what wipe later changes is
     * the contents of the array fields.
     */
    private final String mId;
    private final byte[] mSukInfo;
    /**
     * For this array and the five after it, fromValue passes null whenever the matching JSON value
     * is absent.
     */
    private final byte[] mSukContactlessUmd;
    private final byte[] mSukRemotePaymentUmd;
    private final byte[] mSessionKeyContactlessMd;
    private final byte[] mSessionKeyRemotePaymentMd;
    private final byte[] mSessionKeyContactlessUmd;
    private final byte[] mSessionKeyRemotePaymentUmd;
    private final byte[] mIdn;
    /**
     * The atc is the only value kept as a primitive, so wipe leaves it untouched, and the id
     * string too.
     */
    private final int mAtc;
    private final byte[] mHash;

    /**
     * Logger whose tag is "SDK | " followed by this class name; each getter except getTimestamp
     * brackets its work with beginLog and endLog calls on it.
     */
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + SingleUseKeyImpl.class.getName());

    /**
     * Creates instance of the SingleUseKey, with given data.
     *
     * @param id the id
     * @param sukInfo the sukInfo
     * @param sukContactlessUmd the sukContactlessUmd
     * @param sukRemotePaymentUmd the sukRemotePaymentUmd
     * @param sessionKeyContactlessMd the sessionKeyContactlessMd
     * @param sessionKeyRemotePaymentMd the sessionKeyRemotePaymentMd
     * @param sessionKeyContactlessUmd the sessionKeyContactlessUmd
     * @param sessionKeyRemotePaymentUmd the sessionKeyRemotePaymentUmd
     * @param idn the idn
     * @param atc the atc
     * @param hash the hash
     */
    public SingleUseKeyImpl(String id, byte[] sukInfo, byte[] sukContactlessUmd,
                            byte[] sukRemotePaymentUmd, byte[] sessionKeyContactlessMd,
                            byte[] sessionKeyRemotePaymentMd, byte[] sessionKeyContactlessUmd,
                            byte[] sessionKeyRemotePaymentUmd, byte[] idn, int atc, byte[] hash) {

        // Each array argument passes through ByteArrayUtils.arrayCopy before being stored, while
        // the id string and the atc int are stored as given.
        mId = id;
        mSukInfo = ByteArrayUtils.arrayCopy(sukInfo);
        mSukContactlessUmd = ByteArrayUtils.arrayCopy(sukContactlessUmd);
        mSukRemotePaymentUmd = ByteArrayUtils.arrayCopy(sukRemotePaymentUmd);
        mSessionKeyContactlessMd = ByteArrayUtils.arrayCopy(sessionKeyContactlessMd);
        mSessionKeyRemotePaymentMd = ByteArrayUtils.arrayCopy(sessionKeyRemotePaymentMd);
        mSessionKeyContactlessUmd = ByteArrayUtils.arrayCopy(sessionKeyContactlessUmd);
        mSessionKeyRemotePaymentUmd = ByteArrayUtils.arrayCopy(sessionKeyRemotePaymentUmd);
        mIdn = ByteArrayUtils.arrayCopy(idn);
        mAtc = atc;
        mHash = ByteArrayUtils.arrayCopy(hash);
    }

    @Override
    public String getId() {
        mLogUtils.beginLog("getId");
        mLogUtils.debugLog("Id= " + mId);
        mLogUtils.endLog("getId");

        return mId;
    }

    @Override
    public byte[] getInfo() {
        mLogUtils.beginLog("getInfo");
        // The full info bytes go to the debug log as hex; getIdn and getHash do the same for their
        // values, while the six key getters log only their entry and exit.
        mLogUtils.debugLog("SukInfo= " + Utils.fromByteArrayToHexString(mSukInfo));
        mLogUtils.endLog("getInfo");

        // The stored array itself is returned, so a caller that changes it changes this key, and a
        // later wipe clears the array that caller holds.
        return mSukInfo;
    }

    @Override
    public byte[] getSukContactlessUmd() {
        mLogUtils.beginLog("getSukContactlessUmd");
        mLogUtils.endLog("getSukContactlessUmd");

        return mSukContactlessUmd;
    }

    @Override
    public byte[] getSukRemotePaymentUmd() {
        mLogUtils.beginLog("getSukRemotePaymentUmd");
        mLogUtils.endLog("getSukRemotePaymentUmd");

        return mSukRemotePaymentUmd;
    }

    @Override
    public byte[] getSessionKeyContactlessMd() {
        mLogUtils.beginLog("getSessionKeyContactlessMd");
        mLogUtils.endLog("getSessionKeyContactlessMd");

        return mSessionKeyContactlessMd;
    }

    @Override
    public byte[] getSessionKeyRemotePaymentMd() {
        mLogUtils.beginLog("getSessionKeyRemotePaymentMd");
        mLogUtils.endLog("getSessionKeyRemotePaymentMd");

        return mSessionKeyRemotePaymentMd;
    }

    @Override
    public byte[] getSessionKeyContactlessUmd() {
        mLogUtils.beginLog("getSessionKeyContactlessUmd");
        mLogUtils.endLog("getSessionKeyContactlessUmd");

        return mSessionKeyContactlessUmd;
    }

    @Override
    public byte[] getSessionKeyRemotePaymentUmd() {
        mLogUtils.beginLog("getSessionKeyRemotePaymentUmd");
        mLogUtils.endLog("getSessionKeyRemotePaymentUmd");

        return mSessionKeyRemotePaymentUmd;
    }

    @Override
    public byte[] getIdn() {
        mLogUtils.beginLog("getIdn");
        mLogUtils.debugLog("Idn= " + Utils.fromByteArrayToHexString(mIdn));
        mLogUtils.endLog("getIdn");

        return mIdn;
    }

    @Override
    public int getAtc() {
        mLogUtils.beginLog("getAtc");
        mLogUtils.debugLog("Atc= " + mAtc);
        mLogUtils.endLog("getAtc");

        return mAtc;
    }

    @Override
    public byte[] getHash() {
        mLogUtils.beginLog("getHash");
        mLogUtils.debugLog("mHash= " + Utils.fromByteArrayToHexString(mHash));
        mLogUtils.endLog("getHash");

        return mHash;
    }

    /** wipe clears the key material so that data is erased from memory. */
    @Override
    public void wipe() {
        mLogUtils.beginLog("wipe");

        // Only the nine array fields are cleared; the id and atc stay readable afterwards, and any
        // array reference handed out earlier by a getter points at the same storage cleared here.
        Utils.clearByteArray(mSukInfo);
        Utils.clearByteArray(mSukContactlessUmd);
        Utils.clearByteArray(mSukRemotePaymentUmd);
        Utils.clearByteArray(mSessionKeyContactlessMd);
        Utils.clearByteArray(mSessionKeyRemotePaymentMd);
        Utils.clearByteArray(mSessionKeyContactlessUmd);
        Utils.clearByteArray(mSessionKeyRemotePaymentUmd);
        Utils.clearByteArray(mIdn);
        Utils.clearByteArray(mHash);

        mLogUtils.endLog("wipe");
    }

    @Override
    public void setStatus(int status) {

    }

    @Override
    public String getTimestamp() {
        return null;
    }

    /**
     * Creates a SingleUseKey instance from array of bytes.
     * @param serializedTransactionCredential data; the array of bytes
     * @return SingleUseKey instance
     */
    public static SingleUseKey fromValue(byte[] serializedTransactionCredential) {
        // new String(byte[]) decodes with the platform default charset, and serialize encodes with
        // String.getBytes() under the same default, so the two match only when both run under the
        // same default.
        String json = new String(serializedTransactionCredential);

        // flexjson maps the JSON text onto a SingleUseKeyJson, whose getters supply every value
        // used below.
        SingleUseKeyJson singleUseKeyJson = new JSONDeserializer<SingleUseKeyJson>()
                .deserialize(json, SingleUseKeyJson.class);

        // These six stay null unless the matching JSON value is non-null, and in that case null is
        // what reaches the constructor for them; each present value is turned into bytes through
        // ByteArray.of(...).getBytes().
        byte[] sukContactlessUmd = null;
        byte[] sukRemotePaymentUmd = null;
        byte[] sessionKeyContactlessUmd = null;
        byte[] sessionKeyRemotePaymentUmd = null;
        byte[] sessionKeyContactlessMd = null;
        byte[] sessionKeyRemotePaymentMd = null;

        if (singleUseKeyJson.getSessionKeyContactlessMd() != null) {
            sessionKeyContactlessMd = ByteArray.of(singleUseKeyJson.getSessionKeyContactlessMd()).getBytes();
        }

        if (singleUseKeyJson.getSessionKeyRemotePaymentMd() != null) {
            sessionKeyRemotePaymentMd = ByteArray.of(singleUseKeyJson.getSessionKeyRemotePaymentMd()).getBytes();
        }

        if (singleUseKeyJson.getSukContactlessUmd() != null) {
            sukContactlessUmd = ByteArray.of(singleUseKeyJson.getSukContactlessUmd()).getBytes();
        }

        if (singleUseKeyJson.getSukRemotePaymentUmd() != null) {
            sukRemotePaymentUmd = ByteArray.of(singleUseKeyJson.getSukRemotePaymentUmd()).getBytes();
        }

        if (singleUseKeyJson.getSessionKeyContactlessUmd() != null) {
            sessionKeyContactlessUmd = ByteArray.of(singleUseKeyJson.getSessionKeyContactlessUmd()).getBytes();
        }

        if (singleUseKeyJson.getSessionKeyRemotePaymentUmd() != null) {
            sessionKeyRemotePaymentUmd = ByteArray.of(singleUseKeyJson.getSessionKeyRemotePaymentUmd()).getBytes();
        }

        // Unlike the six optional arrays, the info, idn and hash values are converted without a
        // null check, and the id and atc are passed straight from the parsed object.
        return new SingleUseKeyImpl(singleUseKeyJson.getId(), ByteArray.of(singleUseKeyJson.getSukInfo()).getBytes(),
                sukContactlessUmd,
                sukRemotePaymentUmd,
                sessionKeyContactlessMd,
                sessionKeyRemotePaymentMd,
                sessionKeyContactlessUmd,
                sessionKeyRemotePaymentUmd,
                ByteArray.of(singleUseKeyJson.getIdn()).getBytes(), singleUseKeyJson.getAtc(),
                ByteArray.of(singleUseKeyJson.getHash()).getBytes());
    }

    /**
     * Serializes a SingleUseKey into a byte array.
     * @param singleUseKey the SingleUseKey instance to be serialized
     * @return byte array that represent serialized SingleUseKey instance
     */
    public static byte[] serialize(SingleUseKey singleUseKey) {
        // This accepts any SingleUseKey implementation, not only this class; with this class, each
        // getter called here runs its logging, so serializing writes the id, info, idn, atc and
        // hash to the debug log.
        SingleUseKeyJson toBeSerialized = new SingleUseKeyJson(singleUseKey.getId(), singleUseKey.getInfo(),
                singleUseKey.getSukContactlessUmd(), singleUseKey.getSukRemotePaymentUmd(),
                singleUseKey.getSessionKeyContactlessMd(), singleUseKey.getSessionKeyRemotePaymentMd(),
                singleUseKey.getSessionKeyContactlessUmd(), singleUseKey.getSessionKeyRemotePaymentUmd(),
                singleUseKey.getIdn(),
                singleUseKey.getAtc(), singleUseKey.getHash());

        // The JsonUtils instance is typed to SingleUseKeyJson, so toJsonString renders the object
        // assembled above.
        JsonUtils<SingleUseKeyJson> jsonUtils = new JsonUtils<SingleUseKeyJson>(SingleUseKeyJson.class);
        String serializedSingleUseKey = jsonUtils.toJsonString(toBeSerialized);

        // The JSON text is encoded with the platform default charset, the same default that
        // fromValue uses to decode it.
        return serializedSingleUseKey.getBytes();
    }
}
