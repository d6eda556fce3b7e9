/*
 * Represents a response message that either reports an error through errorCode and
 * errorDescription or carries an encryptedData payload. valueOf parses raw response bytes into an
 * instance, and isSuccess reads the outcome from errorCode alone. toJsonString writes the object
 * back to JSON, handing null fields to SuppressNullTransformer.
 */
package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * CMSD Response Message
 *
 */
public class CmsDResponse {

  @JSON(name = "errorCode")
  private String errorCode;

  @JSON(name = "errorDescription")
  private String errorDescription;

  @JSON(name = "encryptedData")
  private String encryptedData;

  private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

  /**
   * Takes the raw bytes rather than a String and wraps them in a reader for flexjson. A null array
   * fails in the ByteArrayInputStream constructor.
   */
  public static CmsDResponse valueOf(final byte[] jsonString) {
    final InputStreamReader reader =
            new InputStreamReader(
                    new ByteArrayInputStream(jsonString));

    return new JSONDeserializer<CmsDResponse>().deserialize(reader,
                    CmsDResponse.class);
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(final String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public void setErrorDescription(final String errorDescription) {
    this.errorDescription = errorDescription;
  }

  public String getEncryptedData() {
    return encryptedData;
  }

  public void setEncryptedData(final String encryptedData) {
    this.encryptedData = encryptedData;
  }

  public String toJsonString() {
    final JSONSerializer serializer = new JSONSerializer();
    serializer.exclude("*.class");

    serializer.transform(new SuppressNullTransformer(),
            void.class);

    return serializer.serialize(this);
  }

  /**
   * The include=false annotation stops toJsonString from writing this getter as a success
   * property. The result depends only on whether errorCode is null: any non-null errorCode counts
   * as failure, even with no errorDescription, and encryptedData has no effect.
   */
  @JSON(include = false)
  public boolean isSuccess() {
    if (null == errorCode) {

      return true;
    }

    return false;
  }

  /**
   * Only the class name is returned, so error details and payload never reach a log through this
   * method.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CmsDResponse{");
    sb.append("errorCode='").append(errorCode).append('\'');
    sb.append(", errorDescription='").append(errorDescription).append('\'');
    sb.append(", encryptedData='").append(encryptedData).append('\'');
    sb.append('}');
    return CmsDResponse.class.getSimpleName();
  }
}
