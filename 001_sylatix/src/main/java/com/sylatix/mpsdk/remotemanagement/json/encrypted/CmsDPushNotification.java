/*
 * Carries a push notification message with three string fields: responseHost, mobileKeysetId and
 * encryptedData. flexjson reads it from JSON in valueOf and writes it back in toJsonString. No
 * field is decoded or decrypted here, so encryptedData passes through as the text it arrived as.
 */
package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

/**
 * CMSD Push Notification Message
 *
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

  public final void setResponseHost(final String responseHost) {
    this.responseHost = responseHost;
  }

  public final String getMobileKeysetId() {
    return mobileKeysetId;
  }

  public final void setMobileKeysetId(final String mobileKeysetId) {
    this.mobileKeysetId = mobileKeysetId;
  }

  /**
   * Parses the string directly with no byte-array factories, since every mapped field here is a
   * String.
   */
  public static CmsDPushNotification valueOf(final String json) {

    final CmsDPushNotification result = new JSONDeserializer<CmsDPushNotification>()
            .deserialize(json, CmsDPushNotification.class);

    return result;
  }

  public final String toJsonString() {
    final JSONSerializer serializer = new JSONSerializer();
    // Excluding *.class keeps the getClass() property out of the output, so no class entry appears
    // in the JSON.
    serializer.exclude("*.class");

    return serializer.serialize(this);
  }

  public String getEncryptedData() {
    return encryptedData;
  }

  public final void setEncryptedData(final String encryptedData) {
    this.encryptedData = encryptedData;
  }

  /**
   * Returns only the simple class name, so logging this object prints neither encryptedData nor
   * the keyset id.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CmsDPushNotification{");
    sb.append("responseHost='").append(responseHost).append('\'');
    sb.append(", mobileKeysetId='").append(mobileKeysetId).append('\'');
    sb.append(", encryptedData='").append(encryptedData).append('\'');
    sb.append('}');
    return CmsDPushNotification.class.getSimpleName();
  }
}
