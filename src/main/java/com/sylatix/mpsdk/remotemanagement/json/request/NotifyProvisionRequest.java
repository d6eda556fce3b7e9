/*
 * Reports the outcome of provisioning a token as JSON: the token reference, the request id, a
 * result string, and an error code and description. All five values come from the constructor and
 * can be replaced by chained setters. buildAsJson serializes them with flexjson and logs the text.
 * toString logs the fields and returns only the class name.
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

    {
        mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
    }

    private final LogUtils mLogUtils;

    /**
     * The parameters run token reference, request id, error code, error description, result, which
     * is not the field order. Because all five are strings, swapped arguments compile without any
     * warning.
     */
    public NotifyProvisionRequest(final String tokenUniqueReference,
            final String requestId, final String errorCode,
            final String errorDescription, final String result) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
        // The error fields can be passed as null. Null-valued fields are handed to
        // SuppressNullTransformer during serialization rather than written as flexjson's default
        // null.
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.result = result;
    }


    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        // The "*.class" pattern removes the getClass-based property at every level of the output.
        serializer.exclude("*.class");
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);
        mLogUtils.debugLog("NotifyProvisionRequest= " + json);

        return json;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public NotifyProvisionRequest setTokenUniqueReference(
            final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public String getResult() {
        return result;
    }

    public NotifyProvisionRequest setResult(final String result) {
        this.result = result;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public NotifyProvisionRequest setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public NotifyProvisionRequest setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public NotifyProvisionRequest setRequestId(final String requestId) {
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

        mLogUtils.debugLog(sb.toString());

        // Returns just the simple class name; the field values appear only in the debug log.
        return this.getClass().getSimpleName();
    }
}
