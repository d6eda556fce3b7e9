/*
 * Builds the JSON body of a request that changes the mobile PIN for a token, carrying the current
 * and new PIN blocks as encrypted bytes. A caller constructs it with the request, token and task
 * identifiers, adds both PIN blocks through the chained setters, then calls buildAsJson. Any PIN
 * left unset stays null. toString writes every field to the debug log but returns only the class
 * name, so printing the object shows no field values.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

import java.util.Arrays;

public class ChangeMobilePinRequest {

    @JSON(name = "requestId")
    private String requestId;

    @JSON(name = "tokenUniqueReference")
    private String tokenUniqueReference;

    @JSON(name = "currentMobilePin")
    private byte[] currentMobilePin;

    @JSON(name = "newMobilePin")
    private byte[] newMobilePin;

    @JSON(name = "taskId")
    private String taskId;

    private LogUtils mLogUtils;

    {
        mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
    }

    public ChangeMobilePinRequest(final String requestId, final String tokenUniqueReference,
                                  final String taskId) {
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        this.taskId = taskId;
    }

    public String getRequestId() {
        return requestId;
    }

    public ChangeMobilePinRequest setRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public ChangeMobilePinRequest setTokenUniqueReference(
            final String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public byte[] getCurrentMobilePin() {
        return currentMobilePin;
    }

    /**
     * Keeps only the encrypted bytes of the block, not the DekEncryptedData object. A null
     * argument throws NullPointerException. getCurrentMobilePin later returns this same array
     * reference.
     */
    public ChangeMobilePinRequest setCurrentMobilePin(
            final DekEncryptedData encryptedCurrentPinBlock) {
        this.currentMobilePin = encryptedCurrentPinBlock.getEncryptedData();
        return this;
    }

    public byte[] getNewMobilePin() {
        return newMobilePin;
    }

    public ChangeMobilePinRequest setNewMobilePin(
            final DekEncryptedData encryptedNewPinBlock) {
        this.newMobilePin = encryptedNewPinBlock.getEncryptedData();
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public ChangeMobilePinRequest setTaskId(final String taskId) {
        this.taskId = taskId;
        return this;
    }


    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");
        // flexjson's default serialization is shallow and leaves arrays out, so both PIN fields
        // must be named here to appear in the output.
        serializer.include("currentMobilePin");
        serializer.include("newMobilePin");

        // Byte arrays go through NativeByteArrayTransformer rather than flexjson's default list of
        // numbers. Null values go through SuppressNullTransformer in place of flexjson's default
        // null output.
        serializer.transform(new NativeByteArrayTransformer(), byte[].class);
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);

        mLogUtils.debugLog("ChangeMobilePinRequest= " + json);

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ChangeMobilePinRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", tokenUniqueReference='").append(tokenUniqueReference).append('\'');
        sb.append(", currentMobilePin=").append(Arrays.toString(currentMobilePin));
        sb.append(", newMobilePin=").append(Arrays.toString(newMobilePin));
        sb.append(", taskId='").append(taskId).append('\'');
        sb.append('}');

        mLogUtils.debugLog(sb.toString());

        // Field values go only to the debug log; callers receive just the simple class name.
        return getClass().getSimpleName();
    }
}
