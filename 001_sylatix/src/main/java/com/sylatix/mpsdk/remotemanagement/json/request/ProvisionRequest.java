/*
 * Builds the JSON body of a provisioning request from a token unique reference and a request
 * identifier. Both come from the constructor and can be swapped with setters that return this.
 * buildAsJson writes them out without the class property and without any key whose value is null.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

public class ProvisionRequest {

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "requestId")
    private String requestId;

    private final LogUtils mLogUtils;

    public ProvisionRequest(String tokenUniqueReference, String requestId) {
        this.mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public ProvisionRequest setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public ProvisionRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");


        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        // With both fields set, the result has exactly two keys, tokenUniqueReference and
        // requestId; with one of them null, only the other remains.
        String ret_value = serializer.serialize(this);

        return ret_value;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProvisionRequest{");
        sb.append("tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", requestId='").append(requestId).append('\'');
        sb.append('}');
        return this.getClass().getSimpleName();
    }
}
