package com.sylatix.mpsdk.remotemanagement.json.response;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Decrypted response of a CMS-D operation. An error code set by the server makes the command fail.
 */
public class CmsDBaseResponse {

    @JSON(name = "errorCode")
    private String errorCode;

    @JSON(name = "errorDescription")
    private String errorDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public static CmsDBaseResponse valueOf(byte[] data) {
        return new JSONDeserializer<CmsDBaseResponse>()
                .deserialize(new InputStreamReader(new ByteArrayInputStream(data)), CmsDBaseResponse.class);
    }

    /**
     * Returns this instance in the form of a JSON string, without its null values.
     */
    public String toJsonString() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");
        serializer.transform(new SuppressNullTransformer(), void.class);
        return serializer.serialize(this);
    }
}
