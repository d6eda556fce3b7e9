/*
 * Represents a session request made of a payment app instance identifier, a payment app provider
 * identifier and a mobile keyset identifier, and converts it both ways with flexjson. buildAsJson
 * writes the three fields as JSON, dropping the class property and any null field. valueOf parses
 * a JSON body back into an instance. Setters return this, so several can be chained before
 * serialization.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

public class RequestSessionRequest {

    @JSON(name = "paymentAppInstanceId")
    private String paymentAppInstanceId;

    @JSON(name = "paymentAppProviderId")
    private String paymentAppProviderId;

    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;

    private final LogUtils mLogUtils;

    /**
     * Argument order is instance id, provider id, keyset id, which differs from the getter order
     * below; mixing up the first two would swap the values sent.
     */
    public RequestSessionRequest(String paymentAppInstanceId, String paymentAppProviderId, String mobileKeysetId) {
        this.mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        this.paymentAppInstanceId = paymentAppInstanceId;
        this.paymentAppProviderId = paymentAppProviderId;
        this.mobileKeysetId = mobileKeysetId;
    }

    public String getPaymentAppProviderId() {
        return paymentAppProviderId;
    }

    public RequestSessionRequest setPaymentAppProviderId(String paymentAppProviderId) {
        this.paymentAppProviderId = paymentAppProviderId;
        return this;
    }

    public String getPaymentAppInstanceId() {
        return paymentAppInstanceId;
    }

    public RequestSessionRequest setPaymentAppInstanceId(String paymentAppInstanceId) {
        this.paymentAppInstanceId = paymentAppInstanceId;
        return this;
    }

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public RequestSessionRequest setMobileKeysetId(String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");


        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        // Output keys are paymentAppInstanceId, paymentAppProviderId and mobileKeysetId, as set by
        // the @JSON annotations; any of them that is null is omitted.
        String ret_value = serializer.serialize(this);

        return ret_value;
    }

    /**
     * Parses the body with flexjson's JSONDeserializer targeting this class. Because it is
     * protected and static, it can be called from this package or from subclasses without an
     * existing instance.
     */
    protected static RequestSessionRequest valueOf(String body) {
        JSONDeserializer<RequestSessionRequest> deserializer = new JSONDeserializer<RequestSessionRequest>();

        RequestSessionRequest ret_val = deserializer.deserialize(body, RequestSessionRequest.class);

        return ret_val;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RequestSessionRequest{");
        sb.append("paymentAppInstanceId='").append(paymentAppInstanceId).append('\'');
        sb.append(", paymentAppProviderId='").append(paymentAppProviderId).append('\'');
        sb.append(", mobileKeysetId='").append(mobileKeysetId).append('\'');
        sb.append('}');
        return this.getClass().getSimpleName();
    }
}
