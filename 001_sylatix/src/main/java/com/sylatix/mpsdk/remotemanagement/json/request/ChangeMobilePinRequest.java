/*
 * Holds the fields of a request that changes a mobile PIN and turns them into a JSON string.
 * Callers build it with the request, token and task identifiers. They then set the two PINs from
 * DekEncryptedData objects through the chained setters and call buildAsJson. That method
 * serializes the fields under the names given in their @JSON annotations. Only the encrypted bytes
 * of each PIN are kept, not the DekEncryptedData wrapper.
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

    /**
     * Holds just the encrypted bytes taken from a DekEncryptedData, and stays null until
     * setCurrentMobilePin is called.
     */
    @JSON(name = "currentMobilePin")
    private byte[] currentMobilePin;

    @JSON(name = "newMobilePin")
    private byte[] newMobilePin;

    @JSON(name = "taskId")
    private String taskId;

    private LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

    /**
     * The two PIN arrays are not set here, so they remain null until their setters run.
     */
    public ChangeMobilePinRequest(String requestId, String tokenUniqueReference, String taskId) {
        this.requestId = requestId;
        this.tokenUniqueReference = tokenUniqueReference;
        this.taskId = taskId;
    }

    public String getRequestId() {
        return requestId;
    }

    public ChangeMobilePinRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTokenUniqueReference() {
        return tokenUniqueReference;
    }

    public ChangeMobilePinRequest setTokenUniqueReference(String tokenUniqueReference) {
        this.tokenUniqueReference = tokenUniqueReference;
        return this;
    }

    public byte[] getCurrentMobilePin() {
        return currentMobilePin;
    }

    /**
     * Dereferences the argument, so a null DekEncryptedData throws NullPointerException; like
     * every setter here it returns this so calls can be chained.
     */
    public ChangeMobilePinRequest setCurrentMobilePin(DekEncryptedData currentMobilePin) {
        this.currentMobilePin = currentMobilePin.getEncryptedData();
        return this;
    }

    public byte[] getNewMobilePin() {
        return newMobilePin;
    }

    public ChangeMobilePinRequest setNewMobilePin(DekEncryptedData newMobilePin) {
        this.newMobilePin = newMobilePin.getEncryptedData();
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public ChangeMobilePinRequest setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");

        // Include the encrypted PIN byte arrays explicitly
        serializer.include("currentMobilePin");
        serializer.include("newMobilePin");

        // Set transformer for byte[]
        serializer.transform(new NativeByteArrayTransformer(), new Class[]{byte[].class});

        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        // Key names come from the @JSON annotations, which here match the field names. A PIN that
        // was never set is null and is dropped by the null transformer instead of being written as
        // null.
        String ret_value = serializer.serialize(this);
        return ret_value;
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
        return this.getClass().getSimpleName();
    }
}
