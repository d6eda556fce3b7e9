/*
 * Carries the request and task identifiers used to ask for a task's status, serializes them to
 * JSON with flexjson and logs the output.
 */
package com.sylatix.mpsdk.remotemanagement.json.request;

import com.sylatix.mpsdk.utils.json.SuppressNullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONSerializer;

public class GetTaskStatusRequest {

    @JSON(name = "requestId")
    private String requestId;

    @JSON(name = "taskId")
    private String taskId;

    public GetTaskStatusRequest(final String requestId, final String taskId) {
        this.requestId = requestId;
        this.taskId = taskId;

    }

    public String getRequestId() {
        return requestId;
    }

    public GetTaskStatusRequest setRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public GetTaskStatusRequest setTaskId(final String taskId) {
        this.taskId = taskId;
        return this;
    }


    {
        // The logger field is declared after this initializer, and this forward assignment is
        // allowed. The initializer runs before the constructor, so the logger is set before any
        // method uses it.
        mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
    }

    private final LogUtils mLogUtils;

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        // The annotated names "requestId" and "taskId" become the JSON keys. Class metadata is
        // excluded, and nulls go to SuppressNullTransformer.
        serializer.exclude("*.class");
        serializer.transform(new SuppressNullTransformer(), void.class);

        String json = serializer.serialize(this);

        mLogUtils.debugLog("GetTaskStatusRequest= " + json);

        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GetTaskStatusRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", taskId='").append(taskId).append('\'');
        sb.append('}');

        mLogUtils.debugLog(sb.toString());

        return getClass().getSimpleName();
    }
}
