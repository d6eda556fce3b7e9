/*
 * Builds the JSON body of a request asking for the status of a task, made of a request identifier
 * and a task identifier. Both are given to the constructor, may be replaced through setters that
 * return this, and are written by buildAsJson under their annotated names.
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

    private final LogUtils mLogUtils;

    public GetTaskStatusRequest(String requestId, String taskId) {
        this.mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT");
        this.requestId = requestId;
        this.taskId = taskId;
    }

    public String getRequestId() {
        return requestId;
    }

    public GetTaskStatusRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public String getTaskId() {
        return taskId;
    }

    public GetTaskStatusRequest setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public String buildAsJson() {
        JSONSerializer serializer = new JSONSerializer();
        // Removes the class property flexjson adds by default, so the output holds at most
        // requestId and taskId.
        serializer.exclude("*.class");


        // Set transformer to remove null values
        serializer.transform(new SuppressNullTransformer(), void.class);

        String ret_value = serializer.serialize(this);

        return ret_value;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GetTaskStatusRequest{");
        sb.append("requestId='").append(requestId).append('\'');
        sb.append(", taskId='").append(taskId).append('\'');
        sb.append('}');
        return this.getClass().getSimpleName();
    }
}
