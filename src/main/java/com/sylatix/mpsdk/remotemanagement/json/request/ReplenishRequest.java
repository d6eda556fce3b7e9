/*
 * Serializes a request id, a token reference and an array of single-use key statuses into the JSON
 * body of a replenish request with flexjson, and logs the resulting text. The constructor sets all
 * three values, and the chained setters can replace them before buildAsJson is called. toString
 * logs the fields with the array expanded and returns only the simple class name.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

import java.util.Arrays;

public class ReplenishRequest {
    @JSON(name = "requestId")
    private String requestId;

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "transactionCredentialsStatus")
    private SingleUseKeyStatus[] transactionCredentialsStatus;

    /**
     * Initialized at its declaration, so the logger exists before the constructor body runs.
     */
    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

    public ReplenishRequest(final String requestId, final String tokenUniqueReference,
                            final SingleUseKeyStatus[] transactionCredentialsStatuses) {
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        // The array is kept by reference, so changes made to it afterwards appear in later JSON
        // and toString output.
        this.transactionCredentialsStatus = transactionCredentialsStatuses;
    }

    public String getRequestId() {
        return requestId;
    }

    public ReplenishRequest setRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public ReplenishRequest setTokenUniqueReference(
            final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }

    public ReplenishRequest setTransactionCredentialsStatus(
            final SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.transactionCredentialsStatus = transactionCredentialsStatus;
        return this;
    }


    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();

        // Removes the class property at every depth of the output.
        serializer.exclude("*.class");

        // Null fields, for example a status array that was never supplied, go through
        // SuppressNullTransformer instead of flexjson's default null handling.
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);

        mLogUtils.debugLog("ReplenishRequest= " + json);

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReplenishRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        // Arrays.toString prints "null" for a null array, and otherwise lists each element's own
        // toString inside brackets.
        sb.append(", transactionCredentialsStatus=").append(Arrays.toString(
                transactionCredentialsStatus));
        sb.append('}');

        mLogUtils.debugLog(sb.toString());

        return getClass().getSimpleName();
    }

}
