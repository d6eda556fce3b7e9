/*
 * Holds the payment app instance id, provider id and mobile keyset id sent when requesting a
 * session, and uses flexjson to convert between that data and JSON in both directions. buildAsJson
 * writes the keys named by the @JSON annotations and logs the text. valueOf parses such text back
 * into an instance. toString logs the three ids and returns only the class name.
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

    /**
     * Set at its declaration, so the logger is ready before the constructor body runs.
     */
    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");

    public RequestSessionRequest(final String paymentAppInstanceId,
            final String paymentAppProviderId, final String mobileKeysetId) {
        this.paymentAppInstanceId = paymentAppInstanceId;
        this.paymentAppProviderId = paymentAppProviderId;
        this.mobileKeysetId = mobileKeysetId;
    }

    public String getPaymentAppProviderId() {
        return paymentAppProviderId;
    }

    /**
     * Setters return this, so several can be chained after construction before buildAsJson is
     * called.
     */
    public RequestSessionRequest setPaymentAppProviderId(final String paymentAppProviderId) {
        this.paymentAppProviderId = paymentAppProviderId;
        return this;
    }

    public String getPaymentAppInstanceId() {
        return paymentAppInstanceId;
    }

    public RequestSessionRequest setPaymentAppInstanceId(final String paymentAppInstanceId) {
        this.paymentAppInstanceId = paymentAppInstanceId;
        return this;
    }

    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    public RequestSessionRequest setMobileKeysetId(final String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        serializer.exclude("*.class");
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);

        mLogUtils.debugLog("RequestSessionRequest= " + json);

        return json;
    }

    /**
     * Parses jsonString with flexjson into a new RequestSessionRequest, matching JSON keys to the
     * fields. The method is protected, so only this package and subclasses can call it.
     */
    protected static RequestSessionRequest valueOf(final String jsonString) {
        JSONDeserializer<RequestSessionRequest> deserializer = new JSONDeserializer<>();
        RequestSessionRequest personParsed = deserializer.deserialize(jsonString,
                RequestSessionRequest.class);
        return personParsed;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RequestSessionRequest{");
        sb.append("paymentAppInstanceId='").append(paymentAppInstanceId).append('\'');
        sb.append(", paymentAppProviderId='").append(paymentAppProviderId).append('\'');
        sb.append(", mobileKeysetId='").append(mobileKeysetId).append('\'');
        sb.append('}');

        mLogUtils.debugLog(sb.toString());

        // The returned text is only the simple class name; the three ids go to the debug log.
        return getClass().getSimpleName();
    }
}
