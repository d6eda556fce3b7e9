/*
 * Holds a request to replenish credentials for a token: the request identifier, the token
 * reference, and the status of each single use key as a SingleUseKeyStatus array. The constructor
 * sets all three fields, and the setters replace them and return the same object for chaining.
 * buildAsJson turns the object into JSON with the class property excluded and null fields
 * suppressed.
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

    /**
     * Kept as the array reference the caller passed, and nothing here copies or checks it, so an
     * empty or null array is accepted as is.
     */
    @JSON(name = "transactionCredentialsStatus")
    private SingleUseKeyStatus[] transactionCredentialsStatus;

    private final LogUtils mLogUtils;

    public ReplenishRequest(String requestId, String tokenUniqueReference, SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public ReplenishRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public ReplenishRequest setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }

    public ReplenishRequest setTransactionCredentialsStatus(SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.transactionCredentialsStatus = transactionCredentialsStatus;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");


        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        // Each field's key comes from its @JSON name, and a new serializer is created on every
        // call, so repeated calls share no configuration.
        String ret_value = serializer.serialize(this);

        return ret_value;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ReplenishRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", transactionCredentialsStatus=").append(Arrays.toString(transactionCredentialsStatus));
        sb.append('}');
        return this.getClass().getSimpleName();
    }
}
