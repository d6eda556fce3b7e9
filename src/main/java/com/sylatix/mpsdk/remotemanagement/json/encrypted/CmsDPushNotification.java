/*
 * Carries a push message with a response host, a mobile keyset id and an encrypted payload, all as
 * strings. valueOf reads one from JSON with a plain flexjson deserializer, since no field needs an
 * object factory. toJsonString writes the message back out and logs the result.
 */
package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

/**
 * CMS-D Push Notification.
 */
public class CmsDPushNotification {

    @JSON(name = "responseHost")
    private String responseHost;

    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;

    @JSON(name = "encryptedData")
    private String encryptedData;

    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

    public final String getResponseHost() {
        return responseHost;
    }

    public final void setResponseHost(String responseHost) {
        this.responseHost = responseHost;
    }

    public final String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public final void setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }

    public static CmsDPushNotification valueOf(String data) {
        return (CmsDPushNotification) new JSONDeserializer().deserialize(data, CmsDPushNotification.class);
    }


    public final String toJsonString() {
        JSONSerializer serializer = new JSONSerializer();
        // Drops the class property that every bean exposes through getClass, so the JSON holds
        // only the data fields.
        serializer.exclude("*." + "class");
        String json = serializer.serialize(this);

        mLogUtils.debugLog("CmsDPushNotification= " + json);
        return json;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public final void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    @Override
    public String toString() {
        // Unlike TransactionCredentialData, this logs every field as is, the encrypted payload
        // included, and returns only the class name.
        mLogUtils.debugLog("CmsDPushNotification{" + "responseHost='" + responseHost + '\'' + ", mobileKeysetId='"
                + mobileKeysetId + '\'' + ", encryptedData='" + encryptedData + '\'' + '}');
        return CmsDPushNotification.class.getSimpleName();
    }
}
