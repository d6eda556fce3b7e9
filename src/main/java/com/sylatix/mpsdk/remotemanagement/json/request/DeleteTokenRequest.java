/*
 * Holds the request id, token reference and credential statuses sent to delete a token, and turns
 * them into JSON with flexjson. All three fields are set in the constructor and can be replaced
 * through setters that return this for chaining. buildAsJson serializes the current values and
 * writes the result to the debug log. toString logs the fields, expanding the status array with
 * Arrays.toString, and returns only the simple class name.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

import java.util.Arrays;

public class DeleteTokenRequest {

    @JSON(name = "requestId")
    private String requestId;

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "transactionCredentialsStatus")
    private SingleUseKeyStatus[] transactionCredentialsStatus;

    {
        // Assigning the final field here is legal even though it is declared below, because an
        // instance initializer may assign a later field but not read it. The initializer runs
        // before the constructor body, so the logger is ready for every method.
        mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
    }

    private final LogUtils mLogUtils;

    public DeleteTokenRequest(final String requestId, final String tokenUniqueReference,
                              final SingleUseKeyStatus[] transactionCredentialStatuses) {
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        // The caller's array is stored as given, so later changes made to it show up in the JSON
        // and toString output.
        this.transactionCredentialsStatus = transactionCredentialStatuses;
    }

    public String getRequestId() {
        return requestId;
    }

    public DeleteTokenRequest setRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public DeleteTokenRequest setTokenUniqueReference(
            final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }

    public DeleteTokenRequest setTransactionCredentialsStatus(
            final SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.transactionCredentialsStatus = transactionCredentialsStatus;
        return this;
    }


    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        // Drops the class property flexjson would otherwise write. Null fields are routed through
        // SuppressNullTransformer.
        serializer.exclude("*.class");
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);

        mLogUtils.debugLog("DeleteTokenRequest= " + json);

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeleteTokenRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", transactionCredentialsStatus=").append(Arrays.toString(
                transactionCredentialsStatus));
        sb.append('}');

        mLogUtils.debugLog(sb.toString());

        return getClass().getSimpleName();
    }
}
