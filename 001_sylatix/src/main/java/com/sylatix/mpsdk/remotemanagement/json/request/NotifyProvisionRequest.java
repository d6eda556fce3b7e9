/*
 * Describes the outcome of provisioning a token as a JSON body: a token reference, a request
 * identifier, a result string, and an error code and description. Callers pass all five values to
 * the constructor, change any of them through chained setters, and call buildAsJson to get the
 * string. Because null fields are dropped, passing null for the error fields leaves them out of
 * the JSON entirely instead of sending null values.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

public class NotifyProvisionRequest {

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "result")
    private String result;

    @JSON(name = "errorCode")
    private String errorCode;

    @JSON(name = "errorDescription")
    private String errorDescription;

    @JSON(name = "requestId")
    private String requestId;

    private final LogUtils mLogUtils;

    /**
     * Parameters come in a different order from the field declarations: requestId is second and
     * result is last. For example, new NotifyProvisionRequest(ref, id, null, null, res) sets
     * result to res and leaves both error fields null.
     */
    public NotifyProvisionRequest(String tokenUniqueReference, String requestId, String errorCode, String errorDescription, String result) {
        this.mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.result = result;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        // Excluding *.class keeps flexjson's default type property out of the body, leaving at
        // most the five annotated fields.
        serializer.exclude("*.class");


        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        String ret_value = serializer.serialize(this);

        return ret_value;
    }


    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public NotifyProvisionRequest setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public String getResult() {
        return result;
    }

    public NotifyProvisionRequest setResult(String result) {
        this.result = result;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public NotifyProvisionRequest setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public NotifyProvisionRequest setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public NotifyProvisionRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NotifyProvisionRequest{");
        sb.append("tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", result='").append(result).append('\'');
        sb.append(", errorCode='").append(errorCode).append('\'');
        sb.append(", errorDescription='").append(errorDescription).append('\'');
        sb.append(", requestId='").append(requestId).append('\'');
        sb.append('}');
        return this.getClass().getSimpleName();
    }
}
