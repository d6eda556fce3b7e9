/*
 * Carries the request identifier, token reference and an array of SingleUseKeyStatus values for a
 * token deletion request, and renders them as JSON. The constructor fills all three annotated
 * fields, and the chained setters can replace any of them. buildAsJson produces the string with
 * the class property removed and null fields left out.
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

    private final LogUtils mLogUtils;

    public DeleteTokenRequest(String requestId, String tokenUniqueReference, SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        this.transactionCredentialsStatus = transactionCredentialsStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public DeleteTokenRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public DeleteTokenRequest setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public SingleUseKeyStatus[] getTransactionCredentialsStatus() {
        return transactionCredentialsStatus;
    }

    /**
     * Replaces the array reference without copying or checking it, so null or an empty array is
     * accepted as given.
     */
    public DeleteTokenRequest setTransactionCredentialsStatus(SingleUseKeyStatus[] transactionCredentialsStatus) {
        this.transactionCredentialsStatus = transactionCredentialsStatus;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        // Drops the class property that flexjson would otherwise add for this object and for any
        // nested object, so the output holds only the annotated data.
        serializer.exclude("*.class");


        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        String ret_value = serializer.serialize(this);

        return ret_value;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeleteTokenRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", transactionCredentialsStatus=").append(Arrays.toString(transactionCredentialsStatus));
        sb.append('}');
        return this.getClass().getSimpleName();
    }
}
