/*
 * Models the encrypted request sent to the CMS-D side: a mobile keyset id, a byte-array
 * authentication code and an encrypted payload. Setters return this so a request can be filled in
 * one chain, e.g. new
 * CmsDRequest().setMobileKeysetId(id).setAuthenticationCode(mac).setEncryptedData(data).buildAsJson().
 * The byte array goes out through NativeByteArrayTransformer and comes back through
 * NativeByteArrayObjectFactory in valueOf, so the two must keep the same encoding.
 */
package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Arrays;

/**
 * CMS-D Request.
 */
public class CmsDRequest {

    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;

    @JSON(name = "authenticationCode")
    private byte[] authenticationCode;

    @JSON(name = "encryptedData")
    private String encryptedData;

    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

    public static CmsDRequest valueOf(String jsonString) {

        // Only authenticationCode needs a factory, because the other two fields are strings.
        return (CmsDRequest) new JSONDeserializer().use(new NativeByteArrayObjectFactory(), new String[] {
                "authenticationCode" })
                .deserialize(jsonString, CmsDRequest.class);
    }

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public CmsDRequest setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
        return this;
    }

    public byte[] getAuthenticationCode() {
        return authenticationCode;
    }

    public CmsDRequest setAuthenticationCode(byte[] authenticationCode) {
        this.authenticationCode = authenticationCode;
        return this;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public CmsDRequest setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*." + "class"); // Exclude any class
        // Explicitly include this
        serializer.include(new String[] { "authenticationCode" });

        // Every byte[] property, here just authenticationCode, is written in the form
        // NativeByteArrayTransformer produces.
        serializer.transform(new NativeByteArrayTransformer(), byte[].class);
        // flexjson looks up transformers for null values under void.class, so this sends each null
        // field to SuppressNullTransformer.
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);
        mLogUtils.debugLog("CmsdRequest= " + json);
        return json;
    }

    @Override
    public String toString() {
        // Logs the three fields, with the authentication code as a decimal list, and returns only
        // the class name.
        mLogUtils.debugLog("CmsDRequest{" + "mobileKeysetId='" + mobileKeysetId + '\'' + ", authenticationCode="
                + Arrays.toString(authenticationCode) + ", encryptedData='" + encryptedData + '\'' + '}');
        return CmsDRequest.class.getSimpleName();
    }
}
