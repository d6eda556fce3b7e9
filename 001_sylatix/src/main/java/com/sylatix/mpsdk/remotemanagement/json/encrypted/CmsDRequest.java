/*
 * Models a request message with a keyset id, a byte-array authentication code and an encrypted
 * payload string. It is filled through chaining setters, turned into JSON by buildAsJson and
 * parsed back by valueOf. Both directions give authenticationCode custom handling:
 * NativeByteArrayTransformer when writing and NativeByteArrayObjectFactory when reading.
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
 * CMSD Request Message
 *
 */
public class CmsDRequest {

  @JSON(name = "mobileKeysetId")
  private String mobileKeysetId;

  @JSON(name = "authenticationCode")
  private byte[] authenticationCode;

  @JSON(name = "encryptedData")
  private String encryptedData;

  private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

  /**
   * Only authenticationCode gets a factory because it is the sole byte-array field; the other two
   * keys map to String fields. It is the same field that buildAsJson passes through
   * NativeByteArrayTransformer, so the two should change together.
   */
  public static CmsDRequest valueOf(final String json) {

    final CmsDRequest result = new JSONDeserializer<CmsDRequest>()
                    .use(new NativeByteArrayObjectFactory(),
                            new String[]{"authenticationCode"})
                    .deserialize(json, CmsDRequest.class);

    return result;
  }

  public String getMobileKeysetId() {
    return mobileKeysetId;
  }

  /**
   * Each setter returns this, so a request can be filled in one chained expression such as new
   * CmsDRequest().setMobileKeysetId(id).setEncryptedData(data).
   */
  public CmsDRequest setMobileKeysetId(final String mobileKeysetId) {
    this.mobileKeysetId = mobileKeysetId;
    return this;
  }

  public byte[] getAuthenticationCode() {
    return authenticationCode;
  }

  public CmsDRequest setAuthenticationCode(final byte[] authenticationCode) {
    this.authenticationCode = authenticationCode;
    return this;
  }

  public String getEncryptedData() {
    return encryptedData;
  }

  public CmsDRequest setEncryptedData(final String encryptedData) {
    this.encryptedData = encryptedData;
    return this;
  }

  /**
   * Build json string representation of {@link CmsDRequest} object
   *
   * @return string representation of {@link CmsDRequest} object
   */
  public String buildAsJson() {
    final JSONSerializer serializer = new JSONSerializer();
    serializer.exclude("*.class");
    // The byte-array field is named in include so that this call writes it, since flexjson's
    // default shallow serialize leaves collection-like properties out.
    serializer.include("authenticationCode");

    serializer.transform(new NativeByteArrayTransformer(),
            new Class[]{byte[].class});

    // flexjson matches null-valued properties against void.class, so an unset field such as
    // encryptedData goes through SuppressNullTransformer instead of the default null output.
    serializer.transform(new SuppressNullTransformer(),
            void.class);

    return serializer.serialize(this);
  }

  /**
   * Returns just the simple class name, which keeps the authentication code out of logs.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CmsDRequest{");
    sb.append("mobileKeysetId='").append(mobileKeysetId).append('\'');
    sb.append(", authenticationCode=").append(Arrays.toString(authenticationCode));
    sb.append(", encryptedData='").append(encryptedData).append('\'');
    sb.append('}');
    return CmsDRequest.class.getSimpleName();
  }
}
