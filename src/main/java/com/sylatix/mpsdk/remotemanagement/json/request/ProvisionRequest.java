/*
 * Serializes a token reference and request id into the JSON body of a provisioning request with
 * flexjson, writing the JSON to the debug log before returning it.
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

    {
        // Runs before the constructor, filling the final logger that buildAsJson and toString rely
        // on.
        mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
    }

    public ProvisionRequest(final String tokenUniqueReference, final String requestId) {
        this.tokenUniqueReference = tokenUniqueReference;
        this.requestId = requestId;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public ProvisionRequest setTokenUniqueReference(final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    public ProvisionRequest setRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");
        // Null values, such as a requestId that was never given, are handled by
        // SuppressNullTransformer rather than flexjson's default null output.
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);

        mLogUtils.debugLog("ProvisionRequest= " + json);

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProvisionRequest{");
        sb.append("tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", requestId='").append(requestId).append('\'');
        sb.append('}');

        mLogUtils.debugLog(sb.toString());

        // Field values go only to the debug log; the return value is the simple class name.
        return this.getClass().getSimpleName();
    }
}
